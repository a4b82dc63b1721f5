package org.example.cloth;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Procedural, tileable cloth material textures.
 *
 * <p>Each fabric is generated as a height field, a roughness field and an opacity field. Tangent-space normals are
 * derived from the height by central differences with wraparound.
 *
 * <p>The four channels are packed RGBA-style into one {@code int} per texel: red is roughness, green and blue are the
 * normal's x and y as {@code 0.5 + 0.5n}, and alpha is opacity.
 *
 * <p>Run {@link #main} to dump every layer to a PNG atlas for visual inspection.
 */
public final class ClothTextures
{
	/**
	 * Must stay a power of two: every wraparound in this class masks with TEXTURE_SIZE - 1 rather
	 * than taking a modulo. The rune atlas also divides it by 4 and 2.
	 */
	public static final int TEXTURE_SIZE = 128;

	// Layer indices.
	public static final int WOOL = 0;
	public static final int LINEN = 1;
	public static final int LEATHER = 2;
	public static final int FUR = 3;
	public static final int STITCH = 4;
	public static final int FEATHERS = 5;
	public static final int RUNES = 6;
	/**
	 * Must equal the number of layer constants and the length of TYPE_NAMES, since loops index
	 * both by layer.
	 */
	public static final int TYPE_COUNT = 7;

	public static final String[] TYPE_NAMES = {
			"wool", "linen", "leather", "fur", "stitch", "feathers", "runes"
	};

	public static final int OCTAVE_COUNT = 4;

	/**
	 * These fields are filled once, inside ensureGenerated. packedMaps is assigned last, so a
	 * non-null packedMaps means every layer is complete.
	 */
	private static float[][] heights;
	private static float[][] roughness;
	private static float[][] opacity;
	private static int[][] packedMaps;

	/**
	 * The uploadable form: one byte array per layer, {@link #TYPE_COUNT} layers of {@link #TEXTURE_SIZE}² texels,
	 * each four bytes (big-endian RGBA, matching the packed-int layout) in row-major order.
	 */
	public static synchronized byte[][] toPackedBytes()
	{
		ensureGenerated();
		byte[][] layers = new byte[TYPE_COUNT][];

		for (int layer = 0; layer < TYPE_COUNT; layer++)
		{
			layers[layer] = new byte[TEXTURE_SIZE * TEXTURE_SIZE * 4];

			for (int texel = 0; texel < TEXTURE_SIZE * TEXTURE_SIZE; texel++)
			{
				int packed = packedMaps[layer][texel];

				// Big-endian byte order: roughness first, then normal x, normal y and opacity, as
				// in the packed int.
				layers[layer][texel * 4] = (byte) (packed >>> 24);
				layers[layer][texel * 4 + 1] = (byte) (packed >>> 16);
				layers[layer][texel * 4 + 2] = (byte) (packed >>> 8);
				layers[layer][texel * 4 + 3] = (byte) packed;
			}
		}

		return layers;
	}

	/**
	 * Bilinearly samples one layer at (u, v) with wraparound, texel centers at half-integer coordinates. Returns the
	 * four packed channels, each scaled to [0, 1].
	 */
	public static float[] sample(int layer, float u, float v)
	{
		ensureGenerated();
		// The fractional part of u wraps any u into [0, 1). The -0.5 puts texel centers at
		// half-integers. For u = 0: x = -0.5, x0 = -1, fx = 0.5, so texels 127 and 0 blend
		// equally.
		float x = (u - (float) Math.floor(u)) * (float) TEXTURE_SIZE - 0.5f;
		float y = (v - (float) Math.floor(v)) * (float) TEXTURE_SIZE - 0.5f;
		// Math.floor, not a cast, because x can be -0.5 and must round down to -1.
		int x0 = (int) Math.floor(x);
		int y0 = (int) Math.floor(y);
		float fx = x - x0;
		float fy = y - y0;
		float[] out = new float[4];
		// An out-of-range layer throws ArrayIndexOutOfBoundsException here.
		int[] texels = packedMaps[layer];

		for (int j = 0; j < 2; j++)
		{
			for (int i = 0; i < 2; i++)
			{
				// + and - bind tighter than &, so this is (y0 + j) & 127. That maps -1 to 127 and
				// 128 to 0.
				int texel = texels[((y0 + j & TEXTURE_SIZE - 1) * TEXTURE_SIZE) + (x0 + i & TEXTURE_SIZE - 1)];
				// The four weights always sum to 1.
				float weight = (i == 0 ? 1.0f - fx : fx) * (j == 0 ? 1.0f - fy : fy);

				out[0] += weight * ((texel >>> 24) & 0xff) / 255.0f;
				out[1] += weight * ((texel >>> 16) & 0xff) / 255.0f;
				out[2] += weight * ((texel >>> 8) & 0xff) / 255.0f;
				out[3] += weight * (texel & 0xff) / 255.0f;
			}
		}

		return out;
	}

	/**
	 * Samples the rune layer, which is a 4×2 glyph atlas: every 4 units of u span the four atlas columns (one glyph
	 * per unit), and successive 4-unit spans alternate between the two atlas rows. v is flipped and clamped to
	 * [0.01, 0.99] within the row so the sample stays off the row edges.
	 */
	public static float[] sampleRunes(float u, float v)
	{
		// Index of the 4-unit span. Example: u = 5.5 gives span 1, so atlas row 1, and u / 4 =
		// 1.375 wraps to 0.375, the second atlas column. floorMod keeps the row in {0, 1} for
		// negative u.
		float column = (float) Math.floor(u / 4.0f);
		float row = (float) Math.floorMod((int) column, 2);
		// Example: row 1 and v = 0.2 give (1 + 0.8) * 0.5 = 0.9.
		float vAtlas = (row + Math.clamp(1.0f - v, 0.01f, 0.99f)) * 0.5f;

		return sample(RUNES, u / 4.0f, vAtlas);
	}

	/**
	 * The ruffle profile: a saw-tooth train whose phase wanders with x, sharpened so the folds read as pleats rather
	 * than waves, modulated by a faster flutter, and floored at 0.3.
	 */
	public static float ripple(float x)
	{
		// About 13 pleats per unit of x, with the phase nudged by up to 0.35 of a pleat.
		float phase = x * 13.0f + 0.35f * (float) Math.sin(x * 4.1f);
		// Triangle wave in [0, 1]: 0 at integer phase, 1 halfway between.
		float pleat = 1.0f - Math.abs(2.0f * (phase - (float) Math.floor(phase)) - 1.0f);
		float flutter = 0.5f + 0.5f * (float) Math.sin(x * 47.0f + 1.3f);

		// The result lies in [0.3, 1.0]: 0.3 + 0.7 * [0, 1] * [0.75, 1].
		return 0.3f + 0.7f * (float) Math.pow(pleat, 0.8) * (0.75f + 0.25f * flutter);
	}

	private static synchronized void ensureGenerated()
	{
		if (packedMaps != null)
		{
			return;
		}

		// Opacity starts at 0 and only fur, stitch, feathers and runes write it, so the other
		// layers pack alpha 0.
		heights = new float[TYPE_COUNT][TEXTURE_SIZE * TEXTURE_SIZE];
		roughness = new float[TYPE_COUNT][TEXTURE_SIZE * TEXTURE_SIZE];
		opacity = new float[TYPE_COUNT][TEXTURE_SIZE * TEXTURE_SIZE];

		// Generators run only after the arrays above exist. Each writes only its own layer.
		generateWool();
		generateLinen();
		generateLeather();
		generateFur();
		generateStitch();
		generateFeathers();
		generateRunes();

		// Derive each layer's normal from its height by wrapped central differences, then pack all channels.
		int[][] maps = new int[TYPE_COUNT][TEXTURE_SIZE * TEXTURE_SIZE];

		for (int layer = 0; layer < TYPE_COUNT; layer++)
		{
			// Scales slope into the normal's tilt. The default covers STITCH, FEATHERS and RUNES.
			float strength = switch (layer)
			{
				case WOOL -> 1.2f;
				case LINEN -> 3.0f;
				case LEATHER -> 2.5f;
				case FUR -> 4.0f;
				default -> 3.5f;
			};
			float[] h = heights[layer];

			for (int y = 0; y < TEXTURE_SIZE; y++)
			{
				for (int x = 0; x < TEXTURE_SIZE; x++)
				{
					int index = y * TEXTURE_SIZE + x;
					// Central difference with masked neighbours: at x = 0 it reads x = 127, so
					// normals tile seamlessly.
					float sx = h[y * TEXTURE_SIZE + (x + 1 & TEXTURE_SIZE - 1)]
							- h[y * TEXTURE_SIZE + (x - 1 & TEXTURE_SIZE - 1)];
					float sy = h[(y + 1 & TEXTURE_SIZE - 1) * TEXTURE_SIZE + x]
							- h[(y - 1 & TEXTURE_SIZE - 1) * TEXTURE_SIZE + x];
					float nx = -sx * strength;
					float ny = -sy * strength;
					// Length of (nx, ny, 1). Dividing by it yields unit-vector components. A flat
					// height gives nx = ny = 0, packed as round(127.5) = 128.
					float invLength = (float) Math.sqrt(nx * nx + ny * ny + 1.0f);

					int r = toChannel(roughness[layer][index]);
					int g = toChannel(0.5f + 0.5f * nx / invLength);
					int b = toChannel(0.5f + 0.5f * ny / invLength);
					int a = toChannel(opacity[layer][index]);

					// This bit layout is read back by toPackedBytes, sample and main; change all
					// together.
					maps[layer][index] = r << 24 | g << 16 | b << 8 | a;
				}
			}
		}

		// Assigned only after every layer is packed, so the null check above never sees a partial
		// result.
		packedMaps = maps;
	}

	private static int toChannel(float value)
	{
		// Out-of-range values saturate: 1.1 packs to 255, and negative values pack to 0.
		return Math.clamp(Math.round(value * 255.0f), 0, 255);
	}

	private static int hash(int x, int y, int seed)
	{
		// Integer multiplication overflow wraps silently in Java; the mixing relies on that.
		int n = x * 0x27d4eb2d + y * 0x165667b1 + seed * 0x61c88647;
		n = (n ^ n >>> 15) * 0x85ebca6b;
		n = (n ^ n >>> 13) * 0xc2b2ae35;
		return n ^ n >>> 16;
	}

	/** A deterministic pseudo-random float in [0, 1) for an integer texel coordinate. */
	private static float hashUnit(int x, int y, int seed)
	{
		// The top 24 bits over 2^24 give [0, 1), exactly representable as a float.
		return (hash(x, y, seed) >>> 8) / 16_777_216.0f;
	}

	/** Smooth value noise repeating over the unit square, with (size) cells across. */
	private static float valueNoise(float x, float y, int size, int seed)
	{
		// size must be positive, because floorMod and % divide by it. Lattice indices wrap modulo
		// size, so the noise tiles over [0, 1).
		float sx = x * size;
		float sy = y * size;
		int ix = (int) Math.floor(sx);
		int iy = (int) Math.floor(sy);
		float tx = sx - ix;
		float ty = sy - iy;
		// Smoothstep fade so the interpolation has zero slope at cell edges.
		float fx = tx * tx * (3.0f - 2.0f * tx);
		float fy = ty * ty * (3.0f - 2.0f * ty);

		int x0 = Math.floorMod(ix, size);
		int y0 = Math.floorMod(iy, size);
		// The last cell interpolates back toward lattice point 0, which closes the tile.
		int x1 = (x0 + 1) % size;
		int y1 = (y0 + 1) % size;

		float n00 = hashUnit(x0, y0, seed);
		float n10 = hashUnit(x1, y0, seed);
		float n01 = hashUnit(x0, y1, seed);
		float n11 = hashUnit(x1, y1, seed);

		return n00 + (n10 - n00) * fx + (n01 - n00) * fy + (n00 - n10 - n01 + n11) * fx * fy;
	}

	/** Value noise summed over octaves, each doubling the cell count and halving the amplitude, normalized. */
	private static float fractalNoise(float x, float y, int baseSize, int octaves, int seed)
	{
		float sum = 0.0f;
		float amplitude = 1.0f;
		float total = 0.0f;

		for (int octave = 0; octave < octaves; octave++)
		{
			// Each octave gets its own seed, 31 apart. With 4 octaves, total = 1 + 0.5 + 0.25 +
			// 0.125 = 1.875, so the result stays in [0, 1).
			sum += amplitude * valueNoise(x, y, baseSize << octave, seed + octave * 31);
			total += amplitude;
			amplitude *= 0.5f;
		}

		return sum / total;
	}

	private static float smoothstep(float edge0, float edge1, float x)
	{
		float t = Math.clamp((x - edge0) / (edge1 - edge0), 0.0f, 1.0f);
		return t * t * (3.0f - 2.0f * t);
	}

	/** Yarn cells: two of every four are horizontal, over a sinusoidal ply bulge, with noisy fiber tone. */
	private static void generateWool()
	{
		float[] h = heights[WOOL];
		float[] r = roughness[WOOL];

		for (int y = 0; y < TEXTURE_SIZE; y++)
		{
			for (int x = 0; x < TEXTURE_SIZE; x++)
			{
				int index = y * TEXTURE_SIZE + x;
				// 4×4-texel cells, 32 across the tile.
				int cellX = x >> 2;
				int cellY = y >> 2;
				float localU = ((x & 3) + 0.5f) / 4.0f;
				float localV = ((y & 3) + 0.5f) / 4.0f;
				// Diagonal bands: two cells horizontal, then two vertical, repeating.
				boolean horizontal = ((cellX + cellY) & 3) < 2;
				float along = horizontal ? localU : localV;
				float across = horizontal ? localV : localU;

				float ply = 0.8f + 0.2f * (float) Math.sin(across * Math.PI);
				float bulge = 0.3f + 0.25f * (float) Math.sin(along * Math.PI) * ply;
				// A low-frequency breakup across the cells.
				float noise = fractalNoise(x / (float) TEXTURE_SIZE, y / (float) TEXTURE_SIZE, 8, 3, 13);
				// Tone is constant along a whole run of yarn: per cell column for horizontal
				// cells, per cell row for vertical ones.
				float tone = horizontal ? hashUnit(cellX, 0, 11) : hashUnit(0, cellY, 12);

				h[index] = bulge + 0.1f * noise;
				r[index] = 0.46f + 0.03f * (tone - 0.5f)
						+ 0.035f * (float) Math.sin(along * Math.PI) + 0.05f * (noise - 0.5f);
			}
		}
	}

	/** Plain weave: a fine 4-texel grid with over/under shading per thread and occasional slub lines. */
	private static void generateLinen()
	{
		float[] h = heights[LINEN];
		float[] r = roughness[LINEN];

		for (int y = 0; y < TEXTURE_SIZE; y++)
		{
			for (int x = 0; x < TEXTURE_SIZE; x++)
			{
				int index = y * TEXTURE_SIZE + x;
				int cellX = x >> 2;
				int cellY = y >> 2;
				float localU = ((x & 3) + 0.5f) / 4.0f;
				float localV = ((y & 3) + 0.5f) / 4.0f;
				// Checkerboard: neighbouring cells alternate which thread lies on top.
				boolean warpOver = ((cellX + cellY) & 1) == 0;
				float along = warpOver ? localU : localV;

				float thread = 0.3f + 0.5f * (float) Math.sin(along * Math.PI);
				// Slubs: occasional thicker thread runs, eight cells long.
				float slub = (warpOver ? hashUnit(cellX, cellY >> 3, 21) : hashUnit(cellX >> 3, cellY, 22)) > 0.93f
						? 1.0f : 0.0f;

				h[index] = thread + 0.1f * slub;
				r[index] = 0.44f + 0.08f * (float) Math.sin(along * Math.PI) + 0.05f * slub
						+ 0.05f * (hashUnit(warpOver ? cellX : cellY, 0, 23) - 0.5f);
			}
		}
	}

	/** Supple leather: low-relief grain pattern with fine tone variation and recessed creases. */
	private static void generateLeather()
	{
		float[] h = heights[LEATHER];
		float[] r = roughness[LEATHER];

		for (int y = 0; y < TEXTURE_SIZE; y++)
		{
			for (int x = 0; x < TEXTURE_SIZE; x++)
			{
				int index = y * TEXTURE_SIZE + x;
				float u = x / (float) TEXTURE_SIZE;
				float v = y / (float) TEXTURE_SIZE;
				float grain = valueNoise(u, v, 32, 31);
				float fine = fractalNoise(u, v, 4, 4, 32);
				// Creases follow the mid-level contour of a second noise field.
				float ridge = 1.0f - smoothstep(0.0f, 0.05f, Math.abs(fractalNoise(u, v, 3, 3, 33) - 0.5f));

				// Creases cut up to 0.25 deep. ridge is 1 on the 0.5 contour and 0 once the noise
				// is 0.05 away from it.
				h[index] = 0.5f + 0.35f * (grain - 0.5f) - 0.25f * ridge;
				r[index] = 0.47f + 0.14f * (fine - 0.5f) + 0.05f * (grain - 0.5f) - 0.1f * ridge;
			}
		}
	}

	/** Long-nap fur: fiber strands rasterized as lines along a smooth random field of directions. */
	private static void generateFur()
	{
		float[] h = heights[FUR];
		float[] r = roughness[FUR];
		float[] alpha = opacity[FUR];

		// Short-pile base tone.
		for (int i = 0; i < TEXTURE_SIZE * TEXTURE_SIZE; i++)
		{
			float direction = fractalNoise((i % TEXTURE_SIZE) / (float) TEXTURE_SIZE,
					(i / TEXTURE_SIZE) / (float) TEXTURE_SIZE, 4, 2, 41);

			h[i] = 0.2f;
			r[i] = 0.3f + 0.06f * direction;
		}

		// Fibers grow mostly "up" (+y), bent by a long-wavelength direction field so neighbors brush the same way.
		Random random = new Random(42);

		// The fixed seed above makes the fur reproducible. Adding or reordering nextFloat calls
		// changes every later stroke.
		for (int stroke = 0; stroke < 2600; stroke++)
		{
			float originX = random.nextFloat() * TEXTURE_SIZE;
			float originY = random.nextFloat() * TEXTURE_SIZE;
			float field = valueNoise(originX / TEXTURE_SIZE, originY / TEXTURE_SIZE, 6, 43);
			// π/2 points along +y. The field bends this by up to ±0.45 rad, and per-stroke jitter
			// adds up to ±0.125 rad.
			float angle = (float) (Math.PI / 2.0 + (field - 0.5f) * 0.9f + (random.nextFloat() - 0.5f) * 0.25f);
			float length = 9.0f + random.nextFloat() * 10.0f;
			float baseWidth = 0.45f + random.nextFloat() * 0.35f;
			float cosA = (float) Math.cos(angle);
			float sinA = (float) Math.sin(angle);

			// Half-texel steps leave no gaps. Rounding may revisit a texel, which the height test
			// handles.
			for (float t = 0; t < length; t += 0.5f)
			{
				float progress = t / length;
				// floorMod wraps strands across tile edges, keeping the texture seamless.
				int sx = Math.floorMod(Math.round(originX + cosA * t), TEXTURE_SIZE);
				int sy = Math.floorMod(Math.round(originY + sinA * t), TEXTURE_SIZE);
				// Height rises from root to tip; where strands overlap, the taller one wins.
				float strandHeight = 0.25f + 0.75f * progress;
				int index = sy * TEXTURE_SIZE + sx;

				// The lowest strand height, 0.25, exceeds the 0.2 base, so any strand covers bare
				// pile.
				if (strandHeight >= h[index])
				{
					h[index] = strandHeight;
					r[index] = 0.3f + progress * baseWidth * 0.45f;
					// Opacity follows height, so tips are more opaque. Texels no strand reaches
					// keep opacity 0.
					alpha[index] = strandHeight;
				}
			}
		}
	}

	/** Embroidery: a row of raised running stitches across the middle of the tile, over a recessed groove. */
	private static void generateStitch()
	{
		float[] h = heights[STITCH];
		float[] r = roughness[STITCH];
		float[] alpha = opacity[STITCH];

		for (int y = 0; y < TEXTURE_SIZE; y++)
		{
			for (int x = 0; x < TEXTURE_SIZE; x++)
			{
				int index = y * TEXTURE_SIZE + x;
				float v = y / (float) TEXTURE_SIZE;
				// Each 16-texel period has stitch on x % 16 = 2..11 (2/16 = 0.125, 11/16 =
				// 0.6875), giving 8 stitches per tile.
				float u = x % 16 / 16.0f;
				// One stitch every 16 texels along u, in a band around v = 0.5.
				float band = Math.abs(v - 0.5f) / 0.07f;
				// band < 1 means |y - 64| < 8.96, so rows 56 to 72.
				boolean inStitch = u > 0.12f && u < 0.72f && band < 1.0f;
				// Semicircular cross-section: 1 on the center line, 0 at the band edge.
				float seam = inStitch ? (float) Math.sqrt(Math.max(0.0f, 1.0f - band * band)) : 0.0f;
				// The groove between stitches sits lower than the surrounding fabric.
				float gap = Math.abs(v - 0.5f) < 0.12f && !inStitch ? 0.1f : 0.0f;

				h[index] = 0.4f + 0.4f * seam - gap;
				r[index] = inStitch ? 0.42f + 0.12f * seam : 0.5f;
				alpha[index] = inStitch ? 1.0f : 0.0f;
			}
		}
	}

	/** Feathers: three rows of eight vanes, each 1.45 row heights long so rows overlap; rachis ridge and barbs. */
	private static void generateFeathers()
	{
		float[] h = heights[FEATHERS];
		float[] r = roughness[FEATHERS];
		float[] alpha = opacity[FEATHERS];

		for (int i = 0; i < TEXTURE_SIZE * TEXTURE_SIZE; i++)
		{
			h[i] = 0.1f;
			r[i] = 0.36f;
		}

		int rows = 3;
		int columns = 8;

		for (int row = 0; row < rows; row++)
		{
			for (int column = 0; column < columns; column++)
			{
				// Odd rows shift half a column so vanes interleave.
				float offset = row & 1;
				float centerX = (column + offset * 0.5f + 0.5f) * TEXTURE_SIZE / (float) columns;
				float baseY = row * TEXTURE_SIZE / (float) rows;
				// About 61.9 texels against a row height of about 42.7, so each vane overlaps the
				// next row. The last row wraps to the top.
				float reach = TEXTURE_SIZE / (float) rows * 1.45f;
				// 16 * 0.62 = 9.92, so n runs from -9 to 9.
				float width = TEXTURE_SIZE / (float) columns * 0.62f;

				for (int t = 0; t < (int) reach; t++)
				{
					for (int n = (int) -width; n <= (int) width; n++)
					{
						float progress = t / reach;
						// Zero width at the root, widest near progress 0.37, then narrowed by up
						// to 20% toward the tip.
						float taper = width * (float) Math.sin(Math.PI * Math.pow(progress, 0.7)) * (1.0f - 0.2f * progress);

						if (Math.abs(n) > taper)
						{
							continue;
						}

						int sy = Math.floorMod(Math.round(baseY + t), TEXTURE_SIZE);
						int x = Math.floorMod(Math.round(centerX + n), TEXTURE_SIZE);
						// A feather overwrites what is there unless it sits more than 0.3 below it.
						float raised = 0.2f + 0.8f * progress + 0.001f * row;
						int index = sy * TEXTURE_SIZE + x;

						if (raised < h[index] - 0.3f)
						{
							continue;
						}

						// Dividing by at least 1 keeps across finite where taper is near zero.
						float across = Math.abs(n) / Math.max(1.0f, taper);
						float barb = 0.5f + 0.5f * (float) Math.sin((t + Math.abs(n) * 1.2f) * 1.9f);
						// n is an int, so only the center column n = 0 is rachis.
						boolean rachis = Math.abs(n) < 1;

						h[index] = raised + 0.2f * (1.0f - across);
						r[index] = rachis ? 0.58f : 0.45f + 0.06f * (1.0f - across) + 0.03f * barb - 0.03f * progress;
						alpha[index] = 1.0f;
					}
				}
			}
		}
	}

	/** The rune atlas: a 4×2 grid of 32×64 cells, each carved along glyph polylines plus top/bottom bands. */
	private static void generateRunes()
	{
		float[] h = heights[RUNES];
		float[] r = roughness[RUNES];
		float[] alpha = opacity[RUNES];

		// Glyph polylines as (x, y) points in normalized cell coordinates; a penUp pair breaks the line.
		final float penUp = Float.NaN;
		// One glyph per atlas cell. Glyph g sits in column g % 4 and row g / 4. Every array must
		// have an even length.
		float[][] strokes = {
				{0.35f, 0.0f, 0.35f, 1.0f, penUp, penUp, 0.35f, 0.32f, 0.72f, 0.08f, penUp, penUp,
						0.35f, 0.58f, 0.72f, 0.34f},
				{0.3f, 1.0f, 0.3f, 0.02f, 0.7f, 0.32f, 0.7f, 1.0f},
				{0.35f, 0.0f, 0.35f, 1.0f, penUp, penUp, 0.35f, 0.25f, 0.7f, 0.5f, 0.35f, 0.75f},
				{0.35f, 0.0f, 0.35f, 1.0f, penUp, penUp, 0.35f, 0.06f, 0.72f, 0.32f, penUp, penUp,
						0.35f, 0.36f, 0.72f, 0.62f},
				{0.3f, 1.0f, 0.3f, 0.0f, 0.7f, 0.25f, 0.3f, 0.5f, 0.72f, 1.0f},
				{0.68f, 0.12f, 0.3f, 0.5f, 0.68f, 0.88f},
				{0.25f, 0.08f, 0.75f, 0.92f, penUp, penUp, 0.75f, 0.08f, 0.25f, 0.92f},
				{0.5f, 0.0f, 0.5f, 1.0f, penUp, penUp, 0.5f, 0.42f, 0.18f, 0.06f, penUp, penUp,
						0.5f, 0.42f, 0.82f, 0.06f},
		};

		// Base: a diagonal ripple with faint grain so glyph-free areas are not flat.
		for (int i = 0; i < TEXTURE_SIZE * TEXTURE_SIZE; i++)
		{
			int x = i % TEXTURE_SIZE;
			int y = i / TEXTURE_SIZE;
			float wave = 0.5f + 0.5f * (float) Math.sin((x + y * 0.5f) * 1.6f);
			float grain = valueNoise(x / (float) TEXTURE_SIZE, y / (float) TEXTURE_SIZE, 8, 61);

			h[i] = 0.35f + 0.1f * wave;
			r[i] = 0.44f + 0.04f * wave + 0.05f * (grain - 0.5f);
		}

		// 32 × 64 texels per cell.
		int cellWidth = TEXTURE_SIZE / 4;
		int cellHeight = TEXTURE_SIZE / 2;

		for (int glyph = 0; glyph < 8; glyph++)
		{
			int cellX = glyph % 4 * cellWidth;
			int cellY = glyph / 4 * cellHeight;
			// The glyph box is inset 20% from the left and 22% from the top, and spans 60% × 56%
			// of the cell (19.2 × 35.84 texels).
			float originX = cellX + cellWidth * 0.2f;
			float originY = cellY + cellHeight * 0.22f;
			float sizeX = cellWidth * 0.6f;
			float sizeY = cellHeight * 0.56f;

			for (int y = cellY; y < cellY + cellHeight; y++)
			{
				for (int x = cellX; x < cellX + cellWidth; x++)
				{
					int index = y * TEXTURE_SIZE + x;
					float px = x + 0.5f;
					float py = y + 0.5f;
					float distance = Float.MAX_VALUE;
					float[] segments = strokes[glyph];

					// A window of two consecutive points forms a segment. Any window touching a
					// penUp pair is skipped, which splits the polyline.
					for (int s = 0; s + 3 < segments.length; s += 2)
					{
						if (Float.isNaN(segments[s]) || Float.isNaN(segments[s + 1]) || Float.isNaN(segments[s + 2])
								|| Float.isNaN(segments[s + 3]))
						{
							continue;
						}

						float ax = originX + segments[s] * sizeX;
						float ay = originY + segments[s + 1] * sizeY;
						float bx = originX + segments[s + 2] * sizeX;
						float by = originY + segments[s + 3] * sizeY;

						distance = Math.min(distance,
								distanceToSegment(px, py, ax, ay, bx, by));
					}

					// Engraving falls linearly to zero 2.3 texels from the nearest segment.
					float stroke = Math.max(1.0f - distance / 2.3f, 0.0f);
					float vInCell = (y - cellY + 0.5f) / cellHeight;
					// Bands lie at 8% and 92% of cell height, about 5.1 and 58.9 texels down, each
					// fading out over 1.4 texels.
					float band = Math.min(Math.abs(vInCell - 0.08f), Math.abs(vInCell - 0.92f)) * cellHeight;
					float engraving = Math.max(stroke, band < 1.4f ? 1.0f - band / 1.4f : 0.0f);

					// Texels away from strokes and bands keep the base height and opacity 0.
					if (engraving <= 0.0f)
					{
						continue;
					}

					// Diagonal sheen variation across the carving.
					float shine = 0.5f + 0.5f * (float) Math.sin((px - py) * 2.2f);

					h[index] = 0.55f + 0.35f * engraving;
					r[index] = 0.44f + 0.06f * engraving + 0.05f * shine;
					alpha[index] = smoothstep(0.05f, 0.35f, engraving);
				}
			}
		}
	}

	private static float distanceToSegment(float px, float py, float ax, float ay, float bx, float by)
	{
		float dx = bx - ax;
		float dy = by - ay;
		float lengthSquared = dx * dx + dy * dy;
		// A zero-length segment measures distance to its start point.
		float t = lengthSquared > 0.0f
				? Math.clamp(((px - ax) * dx + (py - ay) * dy) / lengthSquared, 0.0f, 1.0f) : 0.0f;
		float offsetX = px - ax - dx * t;
		float offsetY = py - ay - dy * t;

		return (float) Math.sqrt(offsetX * offsetX + offsetY * offsetY);
	}

	/**
	 * Writes every layer as an atlas PNG: roughness as grey on the left panel, normal x, normal y and opacity as RGB
	 * on the right.
	 */
	public static void main(String[] args) throws IOException
	{
		File output = new File(args.length > 0 ? args[0] : "cloth-textures");
		output.mkdirs();
		ensureGenerated();

		for (int layer = 0; layer < TYPE_COUNT; layer++)
		{
			BufferedImage atlas = new BufferedImage(TEXTURE_SIZE * 2, TEXTURE_SIZE, BufferedImage.TYPE_INT_RGB);

			for (int texel = 0; texel < TEXTURE_SIZE * TEXTURE_SIZE; texel++)
			{
				int packed = packedMaps[layer][texel];
				int x = texel % TEXTURE_SIZE;
				int y = texel / TEXTURE_SIZE;
				int rough = packed >>> 24 & 0xFF;
				int nr = packed >>> 16 & 0xFF;
				int ng = packed >>> 8 & 0xFF;
				int a = packed & 0xFF;

				atlas.setRGB(x, y, rough << 16 | rough << 8 | rough);
				// Right panel channels: normal x in red, normal y in green, opacity in blue.
				atlas.setRGB(x + TEXTURE_SIZE, y, nr << 16 | ng << 8 | a);
			}

			ImageIO.write(atlas, "png", new File(output, TYPE_NAMES[layer] + ".png"));
		}

		System.out.println("wrote " + TYPE_COUNT + " cloth textures to " + output);
	}

	private ClothTextures()
	{
	}
}
