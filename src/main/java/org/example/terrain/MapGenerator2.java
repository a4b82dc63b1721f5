/*
 * Builds one island map. Each terrain column gets a height from layered noise, a biome and its
 * block ids. Then a fixed run of passes adds a central plaza, four raised hubs with roads, a camp,
 * ruins, a village and vegetation. The column pass stores each column's top cell and biome in flat
 * arrays indexed cx * sizeZ + cz, and later passes read the terrain back through surfaceHeight,
 * surfaceBlock and biomeAt, so the column pass has to run first. Every decoration pass draws from
 * the same inherited random source, so reordering the calls changes what each one places.
 */
package org.example.terrain;

final class MapGenerator2 extends FeaturePlacer {
  // Biome ids
  private static final int TILE_GRASS = 0, TILE_SAND = 1, TILE_ROCK = 2, TILE_SNOW = 3, TILE_SHORE = 4;

  private static final float SHORE_HEIGHT = 20f, HILL_HEIGHT = 27f, MOUNTAIN_HEIGHT = 52f, CLIFF_HEIGHT = 43f;

  /**
   * Top solid cell of each column, indexed cx * sizeZ + cz; written once per column by
   * generateColumn.
   */
  private final int[] heights;
  /**
   * Biome id of each column, same indexing as heights; biomeAt reads it, so it must be filled
   * before scatterVegetation runs.
   */
  private final byte[] biomes;
  /**
   * Water and shore threshold in world units: 20, or 24.5 when the settings variant is 1. The
   * shore biome test, the water fill, ruin placement, village scoring and palm placement all
   * depend on it.
   */
  private final float baseHeight;

  MapGenerator2(World world) {
    super(world);
    heights = new int[sizeX * sizeZ];
    biomes = new byte[sizeX * sizeZ];
    baseHeight = SHORE_HEIGHT + (world.settings.variant() == 1 ? 4.5f : 0f);
  }

  @Override
  void generate() {
    // The water level is set before the column pass because generateColumn fills water up to it;
    // the snow line of 52 matches MOUNTAIN_HEIGHT.
    chunk.waterLevel = World.toCell(baseHeight);
    chunk.snowLine = World.toCell(52.0);
    trunkBlock = 17;
    leafBlock = 23;

    // Terrain must exist before anything below, since every later pass samples surface height or
    // block.
    forEachColumn(this::generateColumn);

    // Centre height is read once after terrain and shared by the hub builder, so hub heights stay
    // relative to the plaza.
    float cy = surfaceHeight(halfX, halfZ);
    decorateCenter();
    buildTown(cy);
    placeCampsite();
    scatterStructures();
    placeVillage();
    scatterVegetation();

    setBounds(halfX, halfZ, MOUNTAIN_HEIGHT, cy);
    // Seven points on a ring around the centre
    for (int i = 0; i < 7; i++) {
      // Angles step 2π/7 from a 0.3 rad offset, and each marker sits 64 units from the centre.
      double a = i * Math.PI * 2 / 7 + 0.3;
      addSurfaceMarker(halfX + (float) Math.cos(a) * 64, halfZ + (float) Math.sin(a) * 64);
    }
  }

  private void generateColumn(int cx, int cz) {
    float wx = cellCenter(cx), wz = cellCenter(cz);
    // Offsets from the centre normalised by the half extents, so the map edge midpoints lie at 1
    // and the corners near 1.41.
    double nx = (wx - halfX) / halfX, nz = (wz - halfZ) / halfZ;

    // Coastline mask
    double edge = Math.sqrt(nx * nx + nz * nz) + noiseF.sample(wx / 40, wz / 40) * 0.08;
    // land is 1 inside normalised radius 0.68 and 0 beyond 0.98, with noise wobbling the edge by
    // up to 0.08. At land 0 the lerp below pulls the height to a sea floor of 8.
    double land = 1 - smoothstep(0.68, 0.98, edge);
    // Rolling terrain + ridges
    double rolling = noiseA.sample(wx / 170, wz / 170, 4);
    double detail = noiseA.sample(wx / 45 + 100, wz / 45, 3);
    double ridge = noiseB.sample(wx / 105, wz / 105, 4);
    // Ridge strength peaks at 1 where the ridge noise crosses zero and reaches 0 once |ridge| ≥
    // 0.385. For example, ridge 0.2 gives (1 - 0.52)² ≈ 0.23. A slow second noise then masks whole
    // regions off.
    double ridgeP = Math.pow(Math.max(0, 1 - Math.abs(ridge) * 2.6), 2)
        * smoothstep(-0.05, 0.3, noiseB.sample(wx / 230 + 50, wz / 230));
    double h = 25 + rolling * 16 + detail * 8 + ridgeP * 36 * heightScale + noiseE.sample(wx / 6, wz / 6) * 0.5;
    h = lerp(8, h, land);

    // Flatten toward a fixed height near the centre
    double dc = Math.hypot(wx - halfX, wz - halfZ);
    // t is 0 within 46 units of the centre and 1 beyond 84. Inside 46 the height is fixed at
    // CLIFF_HEIGHT - 16 = 27, which gives the plaza its flat ground.
    double t = smoothstep(46, 84, dc);
    h = lerp(CLIFF_HEIGHT - 16, h, t);
    // Scaling by t also blocks the snow biome test near the centre, because that test needs ridgeP
    // above 0.45.
    ridgeP *= t; // suppress ridges near the centre

    // Cells are half a unit tall, so the height is doubled; h = 27 gives top 54 and surface 27.
    // The clamp keeps at least 3 solid cells and leaves 16 cells of headroom.
    int top = (int) Math.max(3, Math.min(sizeY - 16, Math.floor(h * 2)));
    double zone = noiseC.sample(wx / 190, wz / 190, 2);
    float surface = top * 0.5f;
    int biome;
    // Tests run in priority order. Low ground is shore first, then rock for anything above 56 or
    // in a low zone. Snow needs a strong ridge above 38, and sand needs a high zone well away from
    // the centre (t > 0.9).
    if (surface <= baseHeight + 1) biome = TILE_SHORE;
    else if (surface > MOUNTAIN_HEIGHT + 4 || zone < -0.26) biome = TILE_ROCK;
    else if (ridgeP > 0.45 && surface > CLIFF_HEIGHT - 5) biome = TILE_SNOW;
    else if (zone > 0.22 && t > 0.9) biome = TILE_SAND;
    else biome = TILE_GRASS;
    heights[cx * sizeZ + cz] = top;
    biomes[cx * sizeZ + cz] = (byte) biome;

    for (int y = 0; y <= top; y++) {
      int depth = top - y;
      // Bottom layer and scattered cells just above it
      byte id;
      // Cell 0 is always id 9, and cells 1 to 3 also become 9 wherever the per-cell noise is under
      // 0.5; this overrides the biome layering.
      if (y == 0 || (y < 4 && noiseAt(cx, cz, y) < 0.5)) {
        id = 9;
      } else switch (biome) {
        case TILE_SAND:
          // depth counts down from the surface. Sand gives 5 cells of 4, then 11 of 14, then 3.
          // Rock and grass put 5 or 1 only on the top cell, then 2 for depths 1 to 4 or 1 to 5.
          // Snow is 3 all the way down.
          id = (byte) (depth < 5 ? 4 : depth < 16 ? 14 : 3);
          break;
        case TILE_ROCK:
          id = (byte) (depth == 0 ? 5 : depth < 5 ? 2 : 3);
          break;
        case TILE_SNOW:
          id = 3;
          break;
        case TILE_SHORE:
          id = (byte) (depth < 6 ? 4 : 3);
          break;
        default:
          id = (byte) (depth == 0 ? 1 : depth < 6 ? 2 : 3);
          break;
      }
      chunk.setBlock(cx, y, cz, id);
    }
    // Any column whose top lies below the water level is filled with id 8 from the cell above its
    // top up to waterLevel - 1.
    for (int y = top + 1; y < chunk.waterLevel; y++) chunk.setBlock(cx, y, cz, (byte) 8);

    // Carve caves where two noise fields are both near zero
    if (surface > CLIFF_HEIGHT - 20 && t > 0.6) {
      // Caves are limited to higher ground outside the flattened centre, and span cell 8 up to
      // seven cells below the top, so the floor layers and a surface crust survive. They run after
      // layering, so they overwrite it.
      for (int y = 8; y < top - 6; y++) {
        double wy = y * 0.5f;
        double a = noiseD.sample(wx / 26, wy / 16, wz / 26), b = noiseE.sample(wx / 26, wy / 16, wz / 26);
        // A cell is cleared only where both 3D noises are near zero at once. For example, a = b =
        // 0.07 gives 0.0098 < 0.011, so it is carved; a = 0.11 alone already exceeds the limit.
        if (a * a + b * b < 0.011) chunk.setBlock(cx, y, cz, (byte) 0);
      }
    }

    // Floating layer in the outer ring
    double orchard = Math.max(0, Math.min(1, (noiseF.sample(wx / 70, wz / 70, 3) - 0.2) * 5)) * land
        * smoothstep(70, 100, dc);
    // orchard is clamped to 0..1, is zero on sea and fades in between 70 and 100 units from the
    // centre. For example, noise 0.3 gives (0.3 - 0.2) * 5 = 0.5 before the masks.
    if (orchard > 0.05) {
      double trunkBase = 63 + noiseF.sample(wx / 50 + 33, wz / 50) * 5;
      int end = World.toCell(trunkBase + orchard * 2.5);
      // The underside hangs deeper as orchard grows. At orchard 1 and zero noise the layer spans
      // from trunkBase - 15 up to trunkBase + 2.5, with a top cell of 1, four cells of 2 and 3
      // below.
      int start = World.toCell(trunkBase - (13 * orchard * orchard + (noiseE.sample(wx / 9, wz / 9) + 1) * 2 * orchard));
      for (int y = start; y <= end; y++) {
        int d = end - y;
        chunk.setBlock(cx, y, cz, d == 0 ? (byte) 1 : d < 5 ? (byte) 2 : (byte) 3);
      }
      // hanging column below the layer
      if (orchard > 0.5 && noiseAt(cx, cz, 77) < 0.01) {
        // A rare column of id 10 drops below thick parts of the layer. Its length is 2 plus six
        // times a second per-cell value; a value of 0.5 gives 5 cells.
        int len = 2 + (int) (noiseAt(cx, cz, 78) * 6);
        for (int r = 1; r <= len; r++) chunk.setBlock(cx, start - r, cz, (byte) 10);
      }
    }
  }

  private int biomeAt(float x, float z) {
    int cx = World.toCell(x), cz = World.toCell(z);
    // Positions off the grid count as shore, so callers need no bounds check.
    if (cx < 0 || cz < 0 || cx >= sizeX || cz >= sizeZ) return TILE_SHORE;
    return biomes[cx * sizeZ + cz];
  }

  // --- Centre plaza -------------------------------------------------------

  private void decorateCenter() {
    float cy = surfaceHeight(halfX, halfZ);
    // tiled disk
    for (int cx = World.toCell(halfX - 26); cx <= World.toCell(halfX + 26); cx++)
      for (int cz = World.toCell(halfZ - 26); cz <= World.toCell(halfZ + 26); cz++) {
        float d = distance2D(cellCenter(cx), cellCenter(cz), halfX, halfZ);
        int sy = findSurfaceY(cx, cz);
        // Inside radius 20 the top cell becomes 18 on the outer unit and on rings where floor(2d)
        // is a multiple of 9 (d = 4.5, 9, 13.5, 18); the rest is 17. Between 20 and 25, cells
        // become 18 where the per-cell noise is under 0.35.
        if (d < 20) setBlock(cx, sy, cz, d > 19 || (int) (d * 2) % 9 == 0 ? (byte) 18 : (byte) 17);
        else if (d < 25 && noiseAt(cx, cz, 5) < 0.35) setBlock(cx, sy, cz, (byte) 18);
      }
    // stepped base with a statue
    fillCylinder(halfX, halfZ, 6, cy, cy + 0.5f, (byte) 17);
    fillCylinder(halfX, halfZ, 4, cy + 0.5f, cy + 1, (byte) 18);
    spawnFeature(ObjectType.STATUE, halfX, cy + 1, halfZ, 1.3f, 0xFFFFFF);

    // ring around the plaza, skipping every fourth slot
    int n = 16;
    float radius = 34;
    for (int i = 0; i < n; i++) {
      // Slots 2, 6, 10 and 14 are skipped, leaving 12 of the 16 slots on the radius-34 ring.
      if (i % 4 == 2) continue;
      double a = i * Math.PI * 2 / n;
      float x = halfX + (float) Math.cos(a) * radius, z = halfZ + (float) Math.sin(a) * radius;
      float ty = surfaceHeight(x, z);
      buildTree(x, z, ty, 7.5f, 0.9f, (byte) 17, (byte) 18, random.nextFloat() < 0.55f);
      fillBelow(x, z, ty, (byte) 3);
    }
    // bridges between adjacent ring slots
    for (int i : new int[]{0, 4, 8, 12}) {
      // Each of the four slot pairs (0-1, 4-5, 8-9, 12-13) gets a bridge with 65% probability. The
      // bridge's two trees start at plaza height cy, not local ground, and the path runs at cy +
      // 8.
      if (random.nextFloat() < 0.35f) continue;
      double a = i * Math.PI * 2 / n, b = (i + 1) * Math.PI * 2 / n;
      float x1 = halfX + (float) Math.cos(a) * radius, z1 = halfZ + (float) Math.sin(a) * radius;
      float x2 = halfX + (float) Math.cos(b) * radius, z2 = halfZ + (float) Math.sin(b) * radius;
      buildTree(x1, z1, cy, 7.5f, 0.9f, (byte) 17, (byte) 18, false);
      buildTree(x2, z2, cy, 7.5f, 0.9f, (byte) 17, (byte) 18, false);
      buildPath(x1, z1, x2, z2, cy + 8, 1f, 1.6f, (byte) 17, 0);
    }
    // eight short cross segments around the plaza
    for (int i = 0; i < 8; i++) {
      // Angles sit midway between the eighths, with up to ±0.1 rad jitter. Radii alternate 24 and
      // 16 units.
      double a = i * Math.PI / 4 + Math.PI / 8 + (random.nextDouble() - 0.5) * 0.2;
      float r1 = i % 2 == 0 ? 24 : 16;
      float x1 = halfX + (float) Math.cos(a) * r1, z1 = halfZ + (float) Math.sin(a) * r1;
      // The tangent to the circle is scaled by 3, so each segment runs 6 units across the radius
      // line.
      float nx = (float) -Math.sin(a) * 3, nz = (float) Math.cos(a) * 3;
      buildPath(x1 - nx, z1 - nz, x1 + nx, z1 + nz, cy, 1.8f, 1f, (byte) 18, 0.5f);
    }
  }

  // --- Camp -------------------------------------------------------------

  private void placeCampsite() {
    // six braziers around the plaza
    for (int i = 0; i < 6; i++) {
      double a = i * Math.PI / 3 + 0.5;
      placeFeature(ObjectType.BRAZIER, halfX + (float) Math.cos(a) * 12, halfZ + (float) Math.sin(a) * 12, 1, 0xFFFFFF);
    }
    // Each of the six tries may place nothing; a spot within 20 units of the centre or within 3 of
    // an anchor is skipped, not retried.
    for (int i = 0; i < 6; i++) {
      float[] p = randomPointInDisc(halfX, halfZ, 44);
      if (distance2D(p[0], p[1], halfX, halfZ) < 20 || isNearAnchor(p[0], p[1], 3)) continue;
      placeFeature(ObjectType.CRATE, p[0], p[1], 1, 0xFFFFFF);
      placeFeature(ObjectType.BARREL, p[0] + 1.3f, p[1] + 0.4f, 1, 0xFFFFFF);
      placeFeature(ObjectType.BARREL, p[0] + 0.3f, p[1] + 1.3f, 0.9f, 0xFFFFFF);
    }
  }

  // --- Hubs ---------------------------------------------------------------

  /**
   * Builds four raised hubs on the diagonals around the centre, joined by walls, roads, gates,
   * jump stones and updrafts.
   */
  private void buildTown(float cy) {
    // Hubs 0 and 2 sit at cy + 11 and hubs 1 and 3 at cy + 13, so each road between neighbouring
    // hubs climbs 2 units.
    float[] gy = {cy + 11, cy + 13, cy + 11, cy + 13};
    float hubR = 43, centreR = 13, distR = 37.5f, ringR = 44.5f, platR = 36;
    float[][] pts = new float[4][]; // hub centres
    for (int i = 0; i < 4; i++) {
      double a = Math.PI / 4 + i * Math.PI / 2;
      pts[i] = pointOnCircle(a, hubR);
      buildMound(pts[i][0], pts[i][1], 5.5f, gy[i], 40, (byte) 17, (byte) 18, true);
      // pillars around each mound
      for (int k = 0; k < 5; k++) {
        // Five pillar angles spread from a - 0.9 to a + 0.9 in 0.45 rad steps, 4.9 units from the
        // hub centre. Each appears with 70% chance and is 1, 1.5 or 2 units tall.
        double pa = a - 0.9 + k * 0.45;
        float px = pts[i][0] + (float) Math.cos(pa) * 4.9f, pz = pts[i][1] + (float) Math.sin(pa) * 4.9f;
        if (random.nextFloat() < 0.7f) {
          fillBox(px - 0.5f, gy[i], pz - 0.5f, px + 0.5f, gy[i] + 1 + random.nextInt(3) * 0.5f, pz + 0.5f,
              (byte) 17);
        }
      }
      // wall toward the centre and a raised platform
      float[] he = pointOnCircle(a, distR), hc = pointOnCircle(a, centreR);
      // The slope runs from radius 37.5 at hub height down to radius 13 at plaza height.
      buildSlope(he[0], he[1], gy[i], hc[0], hc[1], cy, 3.5f, (byte) 17, true, 0);
      float[] pe = pointOnCircle(a, ringR), pc = pointOnCircle(a, platR);
      buildPlatform(pe[0], pe[1], gy[i] + 5, pc[0], pc[1], (byte) 6);
      float[] pick = pointOnCircle(a, 40.5f); // pickup near the outer edge
      buildPickup(pick[0], gy[i], pick[1], i % 2 == 0);
    }
    // roads between neighbouring hubs
    for (int i : new int[]{0, 2}) {
      float[] a = pts[i], b = pts[i + 1];
      float len = distance2D(a[0], a[1], b[0], b[1]);
      float ux = (b[0] - a[0]) / len, uz = (b[1] - a[1]) / len;
      float ax = a[0] + ux * 4.5f, az = a[1] + uz * 4.5f, bx = b[0] - ux * 4.5f, bz = b[1] - uz * 4.5f;
      float d = distance2D(ax, az, bx, bz);
      // Columns start 8 units in and repeat every 11 while more than 4 units from the far end.
      // Hubs at 45° and 135° are about 60.8 apart, so after trimming 4.5 at each end d ≈ 51.8,
      // giving columns at 8, 19, 30 and 41. Each column tops out 1.5 below the interpolated road
      // height.
      for (float t = 8; t < d - 4; t += 11) { // support columns under the road
        float x = ax + ux * t, z = az + uz * t, y = gy[i] + (gy[i + 1] - gy[i]) * t / d - 1.5f;
        fillBox(x - 1.2f, surfaceHeight(x, z) - 1, z - 1.2f, x + 1.2f, y, z + 1.2f, (byte) 18);
      }
      buildSlope(ax, az, gy[i], bx, bz, gy[i + 1], 4, (byte) 17, false, 1.5f);
      // hook ring and pickup at the middle of the road
      float hx = (ax + bx) / 2, hz = (az + bz) / 2, hy = (gy[i] + gy[i + 1]) / 2;
      // The hook ring hangs 4.2 units below the road midpoint; the cell index passed with it is
      // 1.5 units below the road.
      addHookRing(hx, hy - 4.2f, hz, World.toCell(hy - 1.5f));
      buildPickup(hx + ux * 3, hy, hz + uz * 3, false);
    }
    // two sunken rings on opposite sides of the centre
    for (int i = 0; i < 2; i++) {
      double a = i * Math.PI;
      float[] c = pointOnCircle(a, 42);
      // A hollow of radius 5.5 is cleared from 4 below to 3 above plaza height, over a one-unit
      // floor of radius 6. Ring 0 lies at angle 0 and ring 1 at π.
      fillCylinder(c[0], c[1], 5.5f, cy - 4, cy + 3, (byte) 0);
      fillCylinder(c[0], c[1], 6, cy - 5, cy - 4, (byte) 18);
      for (int k = 0; k < 40; k++) {
        double pa = k * Math.PI * 2 / 40;
        float px = c[0] + (float) Math.cos(pa) * 5.8f, pz = c[1] + (float) Math.sin(pa) * 5.8f;
        // Forty posts ring the hollow at radius 5.8, and every fifth post (8 of them) uses 18
        // instead of 17.
        fillBox(px - 0.4f, cy - 4, pz - 0.4f, px + 0.4f, cy, pz + 0.4f, k % 5 == 0 ? (byte) 18 : (byte) 17);
      }
      // jump stone toward a hub, plus a pickup
      float gx = c[0] - (float) Math.cos(a) * 2f, gz = c[1] - (float) Math.sin(a) * 2f;
      // The stone sits 2 units in from the ring centre. Ring 0 targets hub 0 and ring 1 targets
      // hub 2, at their own heights.
      buildJumpStone(gx, cy - 4, gz, pts[i == 0 ? 0 : 2][0], gy[i == 0 ? 0 : 2], pts[i == 0 ? 0 : 2][1]);
      buildPickup(c[0] + (float) Math.cos(a) * 3, cy - 4, c[1] + (float) Math.sin(a) * 3, true);
    }
    // jump stones toward the other two hubs, plus updrafts
    for (int i = 0; i < 2; i++) {
      double a = i * Math.PI;
      float[] p = pointOnCircle(a, 22);
      // These stones, 22 units out, reach the two hubs the sunken rings skip: hub 3 from angle 0
      // and hub 1 from angle π. Each updraft sits a quarter turn further round at radius 25.
      placeJumpStone(p[0], p[1], pts[i == 0 ? 3 : 1][0], gy[i == 0 ? 3 : 1], pts[i == 0 ? 3 : 1][1]);
      float[] wp = pointOnCircle(a + Math.PI / 2, 25);
      buildUpdraft(wp[0], wp[1], cy + 17);
    }
  }

  // --- Ruins -------------------------------------------------------------

  private void scatterStructures() {
    // want caps successful placements and tries caps attempts, both scaled by volumeScale, so a
    // crowded map ends with fewer than want.
    int want = Math.round(30 * volumeScale), got = 0;
    int tries = Math.round(1400 * volumeScale);
    for (int i = 0; i < tries && got < want; i++) {
      float x = 40 + random.nextFloat() * (scaleX - 80), z = 40 + random.nextFloat() * (scaleZ - 80);
      if (distance2D(x, z, halfX, halfZ) < 95) continue;
      float y = surfaceHeight(x, z);
      // Samples on shore ground or above 48 units are rejected, along with those within 95 units
      // of the centre or 40 of an edge.
      if (y <= baseHeight + 1 || y > CLIFF_HEIGHT + 5) continue;
      switch (random.nextInt(3)) {
        case 0:
          placeSupportBlock(x, z, y);
          break;
        case 1:
          placeCrystalCluster(x, z);
          break;
        default: { // wall segment
          double a = random.nextDouble() * Math.PI;
          float span = 6 + random.nextFloat() * 8, dx = (float) Math.cos(a) * span, dz = (float) Math.sin(a) * span;
          buildPath(x - dx, z - dz, x + dx, z + dz, y - 1, 3 + random.nextFloat() * 2, 1,
              random.nextBoolean() ? (byte) 11 : (byte) 17, 0.6f);
        }
      }
      got++;
    }
  }

  private void placeVillage() {
    // Pick the flattest spot on a ring of radius 92 that stays above the shore.
    float best = Float.MAX_VALUE, vx = 0, vz = 0;
    // The 24 candidates step 15° from a 0.13 rad offset, each 92 units from the centre.
    for (int i = 0; i < 24; i++) {
      double a = i * Math.PI * 2 / 24 + 0.13;
      float x = halfX + (float) Math.cos(a) * 92, z = halfZ + (float) Math.sin(a) * 92;
      float sum = 0, sumSq = 0, minY = Float.MAX_VALUE;
      int count = 0;
      // A 7 by 7 grid with 8-unit spacing samples a 48 by 48 square around each candidate.
      for (int dx = -3; dx <= 3; dx++) {
        for (int dz = -3; dz <= 3; dz++) {
          float y = surfaceHeight(x + dx * 8, z + dz * 8);
          sum += y;
          sumSq += y * y;
          minY = Math.min(minY, y);
          count++;
        }
      }
      // Variance comes from mean of squares minus squared mean, which needs only the two running
      // sums.
      float mean = sum / count, variance = sumSq / count - mean * mean;
      if (minY < baseHeight + 1.5f || mean > 42) continue;
      // The score favours flat ground near baseHeight + 8. For example, variance 2 and mean 30
      // with baseHeight 20 scores 2 + |30 - 28| * 0.5 = 3.
      float score = variance + Math.abs(mean - (baseHeight + 8)) * 0.5f;
      if (score < best) {
        best = score;
        vx = x;
        vz = z;
      }
    }
    // If every candidate touched shore level or averaged above 42, no village is built.
    if (best == Float.MAX_VALUE) return;
    // four buildings around the square
    for (Object[] b : new Object[][]{
        {16f, 0f, false, 16f, 4f, BuildingDecorator.BuildingType.LONGHOUSE},
        {0f, 16f, true, 14f, 3.5f, BuildingDecorator.BuildingType.TAVERN},
        {-16f, 0f, false, 12f, 3.5f, BuildingDecorator.BuildingType.SMITHY},
        {0f, -16f, true, 11f, 3.2f, BuildingDecorator.BuildingType.HUT}}) {
      BuildingDecorator.decorate(this,
          BuildingPlacer.planHouse(this, vx + (float) b[0], vz + (float) b[1], (boolean) b[2],
              (float) b[3], (float) b[4], BuildingPlacer.DEFAULT_STYLE),
          (BuildingDecorator.BuildingType) b[5]);
    }
    float vy = surfaceHeight(vx, vz);
    fillCylinder(vx, vz, 2.2f, vy - 0.5f, vy, (byte) 17);
    spawnFeature(ObjectType.HEARTH, vx, vy, vz, 1.3f, 0xFFFFFF);
    for (int i = 0; i < 4; i++) {
      double a = i * Math.PI / 2 + Math.PI / 4;
      float ex = vx + (float) Math.cos(a) * 6.5f, ez = vz + (float) Math.sin(a) * 6.5f;
      // The two diagonal spots with i even get banners with different tints; the odd ones get a
      // barrel and a crate.
      if (i % 2 == 0) placeFeature(ObjectType.BANNER, ex, ez, 1, i == 0 ? 0xD83A2A : 0x2C6AD0);
      else {
        placeFeature(ObjectType.BARREL, ex, ez, 1, 0xFFFFFF);
        placeFeature(ObjectType.CRATE, ex + 1.1f, ez + 0.3f, 1, 0xFFFFFF);
      }
    }
  }

  // --- Structure pieces and vegetation ------------------------------------

  private void placeSupportBlock(float cx, float cz, float y) {
    float radius = 3 + random.nextFloat() * 1.5f, height = 10 + random.nextFloat() * 8;
    int mat = random.nextBoolean() ? 11 : 17;
    // Cells are half units, so ceil(2 * radius) + 1 cells reaches one cell past the radius on
    // every side.
    int reach = (int) Math.ceil(radius * 2) + 1, centerCell = World.toCell(cx), centerZ = World.toCell(cz), centerY = World.toCell(y);
    for (int dx = -reach; dx <= reach; dx++) for (int dz = -reach; dz <= reach; dz++) {
      float rw = cellCenter(centerCell + dx) - cx, oz = cellCenter(centerZ + dz) - cz;
      float offset = (float) Math.hypot(rw, oz);
      if (offset > radius) continue;
      // The outermost unit of the disc forms the wall; cells inside it are cleared or become
      // ledges.
      boolean wall = offset > radius - 1;
      fillBelow(cellCenter(centerCell + dx), cellCenter(centerZ + dz), y, (byte) mat);
      // Each cell from the base up to the top is written, with block 0 where nothing solid
      // belongs, so terrain inside the tower is cleared.
      for (int cy = centerY; cy < World.toCell(y + height); cy++) {
        // column is the height above the base in units. The % 5 tests below repeat every 5 units:
        // column 5.2 leaves 0.2, a ledge level, and column 7.4 leaves 2.4, a window level.
        float column = cy * 0.5f - y;
        // Inner ledges every 2.5 units, window slots in the wall and a broken top
        boolean ledge = column % 5 < 0.5f && !wall && offset > 1;
        // Window cells lie only where a wall cell is within 0.6 of either axis through the centre,
        // giving four slots per window level.
        boolean window = wall && column % 5 > 2 && column % 5 < 3.5f && (Math.abs(rw) < 0.6f || Math.abs(oz) < 0.6f);
        // Within 4 units of the top, noise knocks out both wall and ledge cells, which makes the
        // broken crown.
        boolean crown = column > height - 4 && noiseF.sample(cellCenter(centerCell + dx) / 2.0, cy * 0.5f / 2.0, cellCenter(centerZ + dz) / 2.0) > 0.15;
        int block = 0;
        if (wall && !window && !crown) block = mat;
        else if (ledge && !crown) block = 12;
        setBlock(centerCell + dx, cy, centerZ + dz, (byte) block);
      }
    }
    // door openings on the +x and -x sides
    fillBox(cx + radius - 1.2f, y, cz - 0.8f, cx + radius + 0.2f, y + 2.5f, cz + 0.8f);
    // Both openings are 1.6 units wide across z and 2.5 units tall, spanning the wall thickness on
    // their side.
    fillBox(cx - radius - 0.2f, y, cz - 0.8f, cx - radius + 1.2f, y + 2.5f, cz + 0.8f);
  }

  private void placeCrystalCluster(float x, float z) {
    // Five to nine shards are spaced evenly on a ring 6 to 9 units out; a shard whose ground is
    // below baseHeight is skipped.
    int n = 5 + random.nextInt(5);
    for (int i = 0; i < n; i++) {
      double a = i * Math.PI * 2 / n;
      float r = 6 + random.nextFloat() * 3, px = x + (float) Math.cos(a) * r, pz = z + (float) Math.sin(a) * r;
      float ground = surfaceHeight(px, pz);
      if (ground >= baseHeight) buildTree(px, pz, ground - 0.5f, 3 + random.nextFloat() * 6, 0.7f,
          random.nextBoolean() ? (byte) 16 : (byte) 17, (byte) 17, random.nextFloat() < 0.5f);
    }
    placeFeature(ObjectType.CRYSTAL, x, z, 1.2f, 0x7FD8FF);
  }

  private void scatterVegetation() {
    // big and pine are limits on the loop index, not counts: oaks can appear only in the first big
    // iterations and pines only in the first pine.
    int trees = Math.round(58000 * volumeScale), big = Math.round(5800 * volumeScale), pine = Math.round(4000 * volumeScale);
    for (int i = 0; i < trees; i++) {
      float x = 4 + random.nextFloat() * (scaleX - 8), z = 4 + random.nextFloat() * (scaleZ - 8);
      int biome = biomeAt(x, z), block = surfaceBlock(x, z);
      float dc = distance2D(x, z, halfX, halfZ), roll = random.nextFloat();
      if (block == 1 && biome == TILE_GRASS) {
        // Rolls fall through cumulative thresholds. With i < big and dc > 58, rolls below 0.55
        // give oaks; otherwise 0.3 misses every cut and becomes grass.
        if (i < big && dc > 58 && roll < 0.55f) placeFeature(ObjectType.TREE_OAK, x, z, 0.8f + random.nextFloat() * 0.6f, pickTreeColor());
        else if (roll < 0.06f && dc > 30) placeFeature(ObjectType.BUSH, x, z, 0.8f + random.nextFloat() * 0.6f, pickTreeColor());
        else if (roll < 0.10f) placeFeature(ObjectType.FERN, x, z, 0.8f + random.nextFloat() * 0.5f, pickTreeColor());
        else if (roll < 0.20f) placeFeature(ObjectType.FLOWERS, x, z, 0.8f + random.nextFloat() * 0.5f, pickFlowerColor());
        else if (roll < 0.24f) placeFeature(ObjectType.ROCK_SMALL, x, z, 0.8f + random.nextFloat(), 0xFFFFFF);
        else placeFeature(ObjectType.GRASS, x, z, 0.8f + random.nextFloat() * 0.7f, 0xFFFFFF);
      } else if (block == 5) {
        // Block 5 is the top cell of rock columns.
        if (i < pine && roll < 0.30f) placeFeature(ObjectType.TREE_PINE, x, z, 0.8f + random.nextFloat() * 0.5f, 0xD8E8FF);
        else if (roll < 0.05f) placeFeature(ObjectType.ROCK, x, z, 0.7f + random.nextFloat() * 0.8f, 0xE0E8F4);
      } else if (block == 4 && biome == TILE_SHORE) {
        // Palms need shore sand within 3 units of baseHeight.
        if (roll < 0.03f && surfaceHeight(x, z) < baseHeight + 3) placeFeature(ObjectType.TREE_PALM, x, z, 0.8f + random.nextFloat() * 0.4f, 0xFFFFFF);
        else if (roll < 0.06f) placeFeature(ObjectType.ROCK_SMALL, x, z, 1, 0xFFF0D8);
      } else if (block == 4 && biome == TILE_SAND) {
        if (roll < 0.03f) placeFeature(ObjectType.CACTUS, x, z, 0.7f + random.nextFloat() * 0.6f, 0xFFFFFF);
        else if (roll < 0.05f) placeFeature(ObjectType.TREE_DEAD, x, z, 0.7f + random.nextFloat() * 0.4f, 0xFFFFFF);
        else if (roll < 0.09f) placeFeature(ObjectType.ROCK, x, z, 0.6f + random.nextFloat() * 0.6f, 0xF0D0A0);
      } else if (block == 3) {
        if (roll < 0.03f) placeFeature(ObjectType.ROCK_SPIRE, x, z, 0.7f + random.nextFloat() * 0.8f, 0xFFFFFF);
        else if (roll < 0.08f) placeFeature(ObjectType.ROCK, x, z, 0.7f + random.nextFloat(), 0xFFFFFF);
        else if (roll < 0.10f) placeFeature(ObjectType.CRYSTAL, x, z, 0.8f + random.nextFloat() * 0.6f, 0x9AE0FF);
        else if (roll < 0.20f) placeFeature(ObjectType.ROCK_SMALL, x, z, 1, 0xFFFFFF);
      }
    }
    // Extra pass over high grass ground
    int sprigs = Math.round(5600 * volumeScale);
    for (int i = 0; i < sprigs; i++) {
      float x = 4 + random.nextFloat() * (scaleX - 8), z = 4 + random.nextFloat() * (scaleZ - 8);
      // Only spots at height 55 or more with top block 1 are decorated; other samples are skipped
      // without a retry.
      if (surfaceHeight(x, z) < 55 || surfaceBlock(x, z) != 1) continue;
      float r = random.nextFloat();
      if (r < 0.12f) placeFeature(ObjectType.TREE_OAK, x, z, 0.7f + random.nextFloat() * 0.5f, pickTreeColor());
      else if (r < 0.20f) placeFeature(ObjectType.BUSH, x, z, 1, pickTreeColor());
      else placeFeature(ObjectType.GRASS, x, z, 1, 0xFFFFFF);
    }
  }

  private int pickTreeColor() {
    // Each call builds a fresh palette and picks one of four tints uniformly.
    int[] pal = {0xFFFFFF, 0xE8FFD8, 0xFFF4C8, 0xD8F0C8};
    return pal[random.nextInt(pal.length)];
  }

  private int pickFlowerColor() {
    int[] pal = {0xFF5A6E, 0xFFD23C, 0xF4F4FF, 0xB070FF, 0xFF9A3C};
    return pal[random.nextInt(pal.length)];
  }
}
