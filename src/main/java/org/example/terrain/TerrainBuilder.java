/*
 * Builds a floating island level into the block world by carving voxels and placing features, in a
 * fixed order driven by generate. fillTerrain lays the noisy disc of ground first, and each later
 * builder carves into or adds onto it: the central deck, the gate passage, the tower, the spawn
 * pad, the mound ring, the outlying hills and finally the scattered decor. The gate passage is
 * laid out in local coordinates, where the first value runs along the passage and the second
 * across it; toWorld converts these to world points and toLocal converts back. placeSupportBlock
 * reports whether a point falls on the passage, the tower or the spawn pad, and later placement
 * loops use it to keep trees, markers and decor off those areas. The tower centre is fixed when
 * the object is constructed.
 */
package org.example.terrain;

// Island terrain with a walled gate passage, a tall tower and outlying hills.
// The gate passage is laid out in a rotated local frame (see toLocal/toWorld).
final class TerrainBuilder extends FeaturePlacer {
    TerrainBuilder(World world) {
        super(world);
    }

    @Override
    void generate() {
        // The chunk parameters and the trunk and leaf block ids are set before any builder runs,
        // so every step below sees the same values.
        chunk.centerY = 0;
        chunk.originZ = 0;
        chunk.gridWidth = 150;
        trunkBlock = 16;
        leafBlock = 23;

        // The order matters. Terrain comes first so that the rim, walls and hills can overwrite it
        // or hang down until they meet it, and scatterDecor comes last because it reads the
        // finished surface block.
        fillTerrain();
        buildRim();
        buildWalls();
        buildKeep();
        buildGateway();
        buildOuterRing();
        buildOutcrops();
        scatterDecor();

        setBounds(halfX, halfZ, 60f, 40f);
        // Six markers sit on a radius-70 circle, 60 degrees apart and offset by 0.35 rad. If a
        // spot is covered by a feature with buffer 14, it moves once to angle+0.3 at radius 66,
        // and the new spot is not checked again.
        for (int i=0;i<6;i++) {
            double angle = i*Math.PI/3+0.35;
            float[] point = pointOnCircle(angle, 70);
            if (placeSupportBlock(point[0], point[1], 14)) point = pointOnCircle(angle+0.3, 66);
            addSurfaceMarker(point[0], point[1]);
        }
    }

    private void fillTerrain() {
        // Each column is scanned over a square of cells around the centre. A column is kept only
        // if it lies within a noisy radius of about 108, which varies by up to 7% times the noise
        // value with direction.
        int reach=(int)Math.ceil(232);
        int cellX=World.toCell(halfX);
        int cellZ=World.toCell(halfZ);
        for (int dx=-reach; dx<=reach; dx++) for(int dz=-reach; dz<=reach; dz++) {
            float x=cellCenter(cellX+dx), z=cellCenter(cellZ+dz);
            double angle=Math.atan2(z-halfZ, x-halfX);
            double limitRadius=108*(1+noiseF.sample(Math.cos(angle)*2.2,Math.sin(angle)*2.2)*.07);
            double distance=Math.hypot(x-halfX,z-halfZ);
            if(distance>limitRadius) continue;
            double edge=distance/limitRadius;
            // The surface stays flat at 40 while edge is below 0.72. Between 0.72 and 0.9 it fades
            // into rolling noise, and past 0.9 it dips by up to 1.5 toward the rim.
            double topY=40+(edge<.72?0:noiseA.sample(x/16.0,z/16.0,2)*1.4*smoothstep(.72,.9,edge))
                    -smoothstep(.9,1,edge)*1.5;
            // Thickness shrinks toward the rim as (1-edge²)^0.6. For example, at edge 0.5 this
            // gives about 0.84*34 ≈ 28.6, plus noise and 2, giving the tapered underside.
            double depth=Math.pow(1-edge*edge,.6)*34
                    +noiseB.sample(x/7.0,z/7.0,3)*5+2;
            int topCell=World.toCell(topY);
            // The bottom is clamped to cell 1, so cell 0 is never filled here.
            int bottomCell=Math.max(1, World.toCell(topY-depth));
            for (int y=bottomCell;y<=topCell;y++) {
                // layer counts down from the surface. Layer 0 is the top block and layers 1 to 3
                // are subsoil; the inner half of the island (edge < 0.5) uses block 16 for both,
                // and deeper layers use block 3.
                int layer=topCell-y;
                setBlock(cellX+dx,y,cellZ+dz,
                        layer==0?(edge<.5?(byte)16:(byte)1)
                                :layer<4?(edge<.5?(byte)16:(byte)2):(byte)3);
            }
            // Where the noise value at channel 41 is below 0.01, the column gets a short column of
            // block 23, 1 to 4 cells tall, from its underside upward.
            if(noiseAt(cellX+dx,cellZ+dz,41)<.01)
                for(int y=bottomCell;y<bottomCell+1+(int)(noiseAt(cellX+dx,cellZ+dz,42)*4);y++)
                    setBlock(cellX+dx,y,cellZ+dz,(byte)23);
        }
    }

    private void buildRim() {
        // The central deck sits one cell below the height-40 surface and spans a disc of radius 53
        // around the centre.
        int deckTop=World.toCell(40.0)-1;
        int reach=54;
        for(int x=World.toCell(halfX-reach);x<=World.toCell(halfX+reach);x++)
            for(int z=World.toCell(halfZ-reach);z<=World.toCell(halfZ+reach);z++){
                float dx=cellCenter(x)-halfX;
                float dz=cellCenter(z)-halfZ;
                float distance=(float)Math.hypot(dx,dz);
                if(distance>reach-1) continue;
                double angle=Math.atan2(dz,dx);
                // Rings of trim are drawn at radii 52, 30, 12 and 4.5.
                boolean border=Math.abs(distance-52)<.35f || Math.abs(distance-30)<.3f ||
                        Math.abs(distance-12)<.3f || Math.abs(distance-4.5f)<.3f;
                // IEEEremainder gives the angular offset from the nearest multiple of 45 degrees.
                // Multiplied by the radius, this is roughly the sideways distance to one of eight
                // spokes. For example, at radius 20 and angle 0.01 the value is 0.2 < 0.3, so the
                // cell is a spoke.
                double locked=Math.abs(Math.IEEEremainder(angle,Math.PI/4))*distance;
                boolean hub=distance>12&&distance<30&&locked<.3;
                // Inside radius 4.5, adding distance*0.8 to three times the angle twists the
                // pattern into a spiral of trim.
                boolean ramp=distance<4.5f&&Math.abs(Math.IEEEremainder(angle*3+distance*.8,Math.PI/2))<.25;
                setBlock(x,deckTop,z,!border&&!hub&&!ramp?(byte)16:(byte)23);
                // Six cells above the deck are emptied, so terrain noise that rose above 40 cannot
                // block the deck.
                for(int y=deckTop+1;y<=deckTop+6;y++)
                    if(getBlock(x,y,z)!=0)setBlock(x,y,z,(byte)0);
            }
    }

    // Rotates a world point about the island centre into the gate passage's local frame.
    private float[] toLocal(float x, float z) {
        float dx=x-halfX, dz=z-halfZ;
        return new float[]{dx*-.722f+dz*.692f, -dx*.692f+dz*-.722f};
    }

    /**
     * Applies the transpose of toLocal's rotation matrix, so toWorld(toLocal(p)) returns p up to
     * the rounding of the four coefficients.
     */
    private float[] toWorld(float lx, float lz) {
        return new float[]{halfX+-.722f*lx-.692f*lz, halfZ+.692f*lx+-.722f*lz};
    }

    private void buildWalls() {
        float deckY=41;
        float reach=16.5f;
        float outerZ=68.5f;
        float innerZ=103.5f;
        
        // The scanned cell box is the world bounding box of the passage axis from 66 to 105,
        // padded by 20 on each side. This is wide enough for the ±17 half-width at any rotation.
        float[] outerPoint=toWorld(66,0), innerPoint=toWorld(105,0);
        int startX=World.toCell(Math.min(outerPoint[0],innerPoint[0])-20), endX=World.toCell(Math.max(outerPoint[0],innerPoint[0])+20);
        int startZ=World.toCell(Math.min(outerPoint[1],innerPoint[1])-20), endZ=World.toCell(Math.max(outerPoint[1],innerPoint[1])+20);
        for(int x=startX;x<=endX;x++)for(int z=startZ;z<=endZ;z++){
            float[] point=toLocal(cellCenter(x),cellCenter(z));
            // The local names are crossed: z0 is the distance along the passage, and x0 is the
            // absolute distance across it. Everything below is therefore mirrored across the axis.
            float z0=point[0], x0=Math.abs(point[1]);
            // Floor of the passage: 66 <= z0 <= 103, |x0| <= 16.
            if(z0>=66&&z0<=103&&x0<=16){
                // The floor steps up at the outer mouth: top height 40 before z0 67.5, then 40.5
                // before 69, then deckY 41.
                int top=World.toCell(z0<67.5f?40:z0<69?40.5f:deckY)-1;
                for(int y=top;y>top-30;y--){
                    int existing=getBlock(x,y,z);
                    // The floor is filled downward for up to 30 cells. It stops at the first
                    // occupied cell below the top two, so the slab hangs down only until it meets
                    // existing terrain.
                    if(y<top-1&&existing!=0)break;
                    // Trim on the outer edge and on two inner stripes of the top layer.
                    boolean merlon=y==top&&(x0>15.5f||(Math.abs(x0-3.5f)<.3f&&z0>70));
                    setBlock(x,y,z,merlon?(byte)23:(byte)16);
                }
                // Clear the space above the floor.
                for(int y=top+1;y<World.toCell(deckY+24+3);y++) setBlock(x,y,z,(byte)0);
            }
            // flank marks the side strips at x0 14 to 15 along the gated length, which are filled
            // for 10 height units. Cells that isStripe selects are left empty as window slots.
            boolean gate=z0>=70&&z0<=102, flank=gate&&x0>=14&&x0<=15;
            boolean frontArch=z0>=70&&z0<71&&x0<=15, backArch=z0>101&&z0<=102&&x0<=15;
            // The arch height falls linearly from 24 at the centreline to 10 at x0 16.5 or more.
            // For example, x0 = 8.25 gives 10 + 14*0.5 = 17.
            float pointedArch=10+14*(1-Math.min(x0,reach)/reach);
            if(flank) for(int y=World.toCell(deckY);y<World.toCell(deckY+10);y++)
                setBlock(x,y,z,isStripe(z0,y-World.toCell(deckY))?(byte)0:(byte)16);
            // Arched walls at both ends of the passage; the front one has a doorway.
            if(frontArch||backArch){
                for(int y=World.toCell(deckY);y<World.toCell(deckY+pointedArch);y++){
                    float shoulder=(y-World.toCell(deckY))*.5f;
                    // The doorway is a 7-wide rectangle up to shoulder 6.5, capped by a disc of
                    // radius 3.5 (since 3.5² = 12.25), which gives a round-topped opening in the
                    // front arch only.
                    boolean opening=frontArch&&(x0<3.5f&&shoulder<6.5f||x0*x0+(shoulder-6.5f)*(shoulder-6.5f)<12.25f);
                    // A round window of radius 2.2 (4.84 = 2.2²) is cut at shoulder 12.5 in both
                    // end walls.
                    boolean keystone=x0*x0+(shoulder-12.5f)*(shoulder-12.5f)<4.84f;
                    // Trim rings are drawn around the doorway at radius 3.9, front only, and
                    // around the round window at radius 2.5. The doorway and window cells are
                    // excluded so the trim never fills them.
                    boolean frame=!opening&&!keystone&&((frontArch&&Math.abs(Math.hypot(x0,Math.max(0,shoulder-6.5f))-3.9f)<.45f&&shoulder>.5f)||Math.abs(Math.hypot(x0,shoulder-12.5f)-2.5f)<.35f);
                    setBlock(x,y,z,opening||keystone?(byte)0:frame?(byte)23:(byte)16);
                }
            }
            // Side walls along the passage and end walls at both mouths, leaving
            // a gap in front of the doorway.
            boolean wingRim=gate&&x0>15&&x0<=15.5f;
            // The wing covers the thin outer side walls and the half-unit end walls just outside
            // each arch. The cut-out at z0 < 70 and x0 < 4.5 keeps the approach to the doorway
            // open.
            boolean wing=(wingRim||(x0<=15.5f&&(z0>=69.5f&&z0<70||z0>102&&z0<=102.5f)))&&!(z0<70&&x0<4.5f);
            if(wing)for(int y=0,reachUp=World.toCell(10.0)-1;y<=reachUp;y++){
                boolean ribbon=wingRim&&((y==5&&isStripe(z0,6))||(y==13&&isStripe(z0,12)));
                // The lowest two cells, the top cell, and cells in the bands chosen by isInBand
                // are solid. Between them, rows 5 and 13 get trim where isStripe matches, and all
                // other cells are skipped rather than cleared.
                boolean solid=y<2||y==reachUp||(wingRim&&isInBand(z0));
                int block=solid?16:ribbon?23:0;
                if(block!=0)setBlock(x,World.toCell(deckY)+y,z,(byte)block);
            }
            // The roof follows the arch profile: a cell of block 23 at arch height, block 16 under
            // it except a trim line along the outer edge, and a ridge cell on the centreline.
            if(z0>=outerZ&&z0<=innerZ&&x0<=reach){
                int keystone=World.toCell(deckY+pointedArch);
                setBlock(x,keystone,z,(byte)23);
                setBlock(x,keystone-1,z,x0>reach-.6f?(byte)23:(byte)16);
                if(x0<.5f) setBlock(x,keystone+1,z,(byte)23);
            }
        }
        // Sloping ridge beams above both ends of the roof.
        for(float pz:new float[]{outerZ+.25f,innerZ-.25f})for(int majorSide=-1;majorSide<=1;majorSide+=2)
            for(float t=0;t<=7;t+=.25f){
                // Each beam rises 0.85 per step of t while moving from ±4 toward and past the
                // centreline. At t = 7 the offset is ∓2.3 and the height is 20.6 + 5.95 above the
                // deck.
                float offset=majorSide*(4-t*.9f);
                float elevation=20.6f+t*.85f;
                float[] point=toWorld(pz,offset);
                fillBox(point[0]-.4f,deckY+elevation,point[1]-.4f,
                        point[0]+.4f,deckY+elevation+.6f,point[1]+.4f,(byte)23);
            }
        // Trees along both outer sides of the passage, with pylons between them.
        for(float z=72;z<=101;z+=5)for(int side=-1;side<=1;side+=2){
            float[] point=toWorld(z,side*16.2f);
            buildTree(point[0],point[1],deckY,9.5f,.55f,(byte)16,
                    (byte)23,false);
            float[] lantern=toWorld(z+2.5f,side*15.25f);
            // The last tree at z = 102 has its pylon at 104.5, beyond the passage's far end, so
            // that pylon is omitted.
            if(z+2.5f<101){
                buildPylon(lantern[0],deckY+4.6f,lantern[1],side);
            }
        }
        // Floor strips along both sides of the passage.
        for(int side=-1;side<=1;side+=2){
            for(float z=76;z<94;z+=.25f){
                float[] point=toWorld(z,side*5.5f);
                fillBox(point[0]-.6f,deckY,point[1]-.6f,point[0]+.6f,deckY+1,point[1]+.6f,(byte)6);
            }
        }
        // Platform near the far end with a stepped block on it.
        for(float z=96;z<101;z+=.25f)for(float lx=-4;lx<=4;lx+=.25f){
            float[] point=toWorld(z,lx);
            fillBox(point[0]-.2f,deckY,point[1]-.2f,point[0]+.2f,deckY+1,
                    point[1]+.2f,Math.abs(lx)>3.5f?(byte)23:(byte)16);
        }
        // A one-unit step of trim sits at 99 and a taller block at 100, both on the platform built
        // just above.
        float[] gateTip=toWorld(99,0);
        fillBox(gateTip[0]-1.2f,deckY+1,gateTip[1]-1.2f,
                gateTip[0]+1.2f,deckY+2,gateTip[1]+1.2f,(byte)23);
        float[] gateLantern=toWorld(100,0);
        fillBox(gateLantern[0]-1.2f,deckY+2,gateLantern[1]-1.2f,
                gateLantern[0]+1.2f,deckY+5.5f,gateLantern[1]+1.2f,(byte)23);
        // Braziers and banners on both sides.
        for(int side=-1;side<=1;side+=2){
            float[] brazierPosition=toWorld(74,side*8);
            spawnFeature(ObjectType.BRAZIER,brazierPosition[0],deckY,brazierPosition[1],.9f,0xffffff);
            float[] far=toWorld(94,side*8);
            spawnFeature(ObjectType.BRAZIER,far[0],deckY,far[1],.9f,0xffffff);
            float[] bannerAnchor=toWorld(67,side*6.5f);
            placeFeature(ObjectType.BANNER,bannerAnchor[0],bannerAnchor[1],1.2f,0xe8b030);
        }
        float[] gatePickup=toWorld(95.5f,0);
        buildPickup(gatePickup[0],deckY+1,gatePickup[1],true);
        // Jump link from in front of the passage up to the roof.
        float[] jumpBase=toWorld(58,-7);
        float[] landing=toWorld(86,0);
        placeJumpStone(jumpBase[0],jumpBase[1], landing[0],deckY+24+1.5f,landing[1]);
    }

    private static boolean isStripe(float z0,int y0){
        // The phase repeats every 5 units starting at z0 74.5. Java's % keeps the sign, so for z0
        // below 74.5 the value is negative and no stripe is produced. For example, z0 = 77 gives
        // 2.5, which is inside the 1.9–3.1 window.
        float stripeT=(z0-70-4.5f)%5;
        return stripeT>1.9f&&stripeT<3.1f&&y0>=6&&y0<13;
    }

    private static boolean isInBand(float z0){
        // t is the index of a half-unit step mod 10, so t <= 0 || t >= 9 selects a 1-unit band
        // every 5 units. For example, z0 in [74, 75) maps to t of 9 or 0.
        float t=Math.floorMod((int)Math.floor((z0-70-4.5f)*2),10);
        return z0>71&&z0<101&&(t<=0||t>=9);
    }

    private void buildPylon(float x,float y,float z,int side){
        // side times the across-passage direction of toWorld. It pushes the disc 0.6 further out
        // on the pylon's own side of the passage.
        float arrivalX=-.692f*side, arrivalZ=-.722f*side;
        // dx runs along the passage axis and dz runs vertically, so the pylon is an upright disc
        // of radius √1.3 ≈ 1.14. Its core, where r² < 0.12, uses block 16 and the rest uses 23.
        for(float dx=-1.2f;dx<=1.2f;dx+=.25f)for(float dz=-1.2f;dz<=1.2f;dz+=.25f){
            if(dx*dx+dz*dz>1.3f)continue;
            setBlock(World.toCell(x+-.722f*dx+arrivalX*.6f),
                    World.toCell(y+dz),
                    World.toCell(z+.692f*dx+arrivalZ*.6f),
                    dx*dx+dz*dz<.12f?(byte)16:(byte)23);
        }
    }

    /**
     * These are initialised once at construction, after the superclass constructor, from the halfX
     * and halfZ values at that moment. towerY is used as the z coordinate throughout.
     */
    private final float towerX=halfX+-87.492f, towerY=halfZ+-28.428f;

    private void buildKeep() {
        float baseHeight=40;
        float radius=6.5f;
        int reach=(int)Math.ceil(24.80000114440918);
        int cellX=World.toCell(towerX); int cellZ=World.toCell(towerY);
        for(int y=1;y<sizeY;y++) {
            // Here a cell's height is y*0.5. The shaft radius is 6.5 times two swell factors.
            float height=y*.5f;
            // The radius swells around height 40 and towards the top.
            float bulge=1+.55f*(float)Math.exp(-Math.abs(height-40)/5)
                    +.25f*(float)smoothstep(70,sizeY*.5f,height);
            for(int x=-reach;x<=reach;x++)for(int z=-reach;z<=reach;z++){
                float ox=cellCenter(cellX+x)-towerX, oz=cellCenter(cellZ+z)-towerY;
                float radial=(float)Math.hypot(ox,oz);
                double angle=Math.atan2(oz,ox);
                // Five lobes turn with height (phase height*0.22), plus a little noise, so the
                // outline twists up the shaft.
                float angleBulge=1+.16f*(float)Math.sin(angle*5+height*.22f)
                        +.08f*(float)noiseC.sample(angle*3,height*.2);
                if(radial<radius*bulge*angleBulge)setBlock(cellX+x,y,cellZ+z,(byte)6);
            }
        }
        // Seven curved roots spreading out from the base.
        int ribs=7;
        for(int i=0;i<ribs;i++){
            // The roots are evenly spaced 2π/7 apart and offset 0.3 rad. Each curves from height
            // 41 over a control point at 43, down to 38.5 at 20 units out.
            double angle=i*Math.PI*2/ribs+.3;
            float x1=towerX+(float)Math.cos(angle)*20, z1=towerY+(float)Math.sin(angle)*20;
            drawCurvedTube(towerX,baseHeight+1,towerY,(towerX+x1)*.5f,
                    baseHeight+3,(towerY+z1)*.5f,x1,
                    baseHeight-1.5f,z1,2.6f,.9f,false);
        }
        // Branches towards the island centre, each ending in a blob.
        int major=3;
        for(int i=0;i<major;i++){
            // The inline table holds three values per branch: angular offset from the centre
            // direction, how far short of the centre the branch ends, and the end height above the
            // base. For i = 0 that is -0.35 rad, 30 short, and 68.5.
            float offset=new float[]{-.35f,30,28.5f,.05f,22,30,.45f,30,29}[i*3];
            float inward=new float[]{-.35f,30,28.5f,.05f,22,30,.45f,30,29}[i*3+1];
            double angle=Math.atan2(halfZ-towerY,halfX-towerX)+offset;
            float dist=distance2D(towerX,towerY,halfX,halfZ)-inward;
            float x1=towerX+(float)Math.cos(angle)*dist, z1=towerY+(float)Math.sin(angle)*dist;
            float baseY=baseHeight+new float[]{-.35f,30,28.5f,.05f,22,30,.45f,30,29}[i*3+2];
            // The start height depends on the offset. For example, i = 0 starts at 69 - 1.4 =
            // 67.6, and the control point sits 45% of the way out, 9 higher.
            float topY=69+offset*4;
            drawCurvedTube(towerX,topY,towerY,towerX+(x1-towerX)*.45f,topY+9,
                    towerY+(z1-towerY)*.45f,x1,baseY,z1,2.8f,1.1f,true);
            fillBlob(x1,baseY+4,z1,7.5f);
            fillBlob(towerX+(x1-towerX)*.6f,baseY+6,towerY+(z1-towerY)*.6f,6);
        }
        // Branches away from the centre.
        int minor=3;
        for(int i=0;i<minor;i++){
            // Angles point away from the centre (+π) and fan out by -0.9, 0 and +0.9 rad. Each
            // branch ends 34 units out with a blob of radius 8.
            double axis=Math.atan2(halfZ-towerY,halfX-towerX)+Math.PI+(i-1)*.9;
            float x1=towerX+(float)Math.cos(axis)*34, z1=towerY+(float)Math.sin(axis)*34;
            float topY=74+i*3;
            drawCurvedTube(towerX,66+i*4,towerY,(towerX+x1)*.5f,
                    76+i*3,(towerY+z1)*.5f,x1,topY,z1,2.6f,1,true);
            fillBlob(x1,topY+3,z1,8);
        }
        // A blob of radius 14 caps the shaft 6 units below the top of the world.
        fillBlob(towerX,sizeY*.5f-6,towerY,14);
        // One updraft on each side of the line towards the centre.
        for(int side=-1;side<=1;side+=2){
            // The updrafts sit 26 units out at ±0.4 rad from the direction toward the centre.
            double axis=Math.atan2(halfZ-towerY,halfX-towerX)+side*.4;
            buildUpdraft(towerX+(float)Math.cos(axis)*26,towerY+(float)Math.sin(axis)*26,73);
        }
    }

    private void drawCurvedTube(float x0,float y0,float z0,float x1,float y1,float z1,
                                float x2,float y2,float z2,float r0,float r1,boolean metal){
        // The step count is about three per unit of combined horizontal and vertical span, with at
        // least 8, so consecutive spheres overlap. The curve is a quadratic Bezier, and the radius
        // moves linearly from r0 to r1.
        int steps=Math.max(8,(int)((distance2D(x0,z0,x2,z2)+Math.abs(y2-y0))*3));
        for(int i=0;i<=steps;i++){
            float t=(float)i/steps, inv=1-t;
            float x=inv*inv*x0+2*inv*t*x1+t*t*x2;
            float y=inv*inv*y0+2*inv*t*y1+t*t*y2;
            float z=inv*inv*z0+2*inv*t*z1+t*t*z2;
            fillSphere2(x,y,z,r0+(r1-r0)*t,(byte)6);
        }
    }
    private void fillSphere2(float x,float y,float z,float radius,byte block){
        // The scan cube spans ceil(2r)+1 cells each way, and cells at or above sizeY are dropped.
        int reach=(int)Math.ceil(radius*2)+1, cx=World.toCell(x), cy=World.toCell(y), cz=World.toCell(z);
        for(int ix=-reach;ix<=reach;ix++)for(int iy=-reach;iy<=reach;iy++)
            for(int iz=-reach;iz<=reach;iz++){
                float ox=cellCenter(cx+ix)-x, oy=cellCenter(cy+iy)-y, oz=cellCenter(cz+iz)-z;
                if(ox*ox+oy*oy+oz*oz<=radius*radius&&cy+iy<sizeY)setBlock(cx+ix,cy+iy,cz+iz,block);
            }
    }
    private void fillBlob(float x,float y,float z,float radius){
        int reach=(int)Math.ceil(radius*1.3f*2), cx=World.toCell(x), cy=World.toCell(y), cz=World.toCell(z);
        for(int ix=-reach;ix<=reach;ix++)for(int iy=-reach;iy<=reach;iy++)
            for(int iz=-reach;iz<=reach;iz++){
                int ty=cy+iy; if(ty<0||ty>=sizeY)continue;
                // The vertical offset is multiplied by 1.5, so blobs are flattened to two-thirds
                // of their radius in height.
                float ox=cellCenter(cx+ix)-x,oy=(cellCenter(ty)-y)*1.5f,oz=cellCenter(cz+iz)-z;
                if((float)Math.sqrt(ox*ox+oy*oy+oz*oz)>radius*(.8f+.35f*(float)noiseD.sample((x+ox)/3.5,(z+oz+oy)/3.5)))continue;
                // Cells already holding block 6, the tower and tube material, are skipped, so
                // blobs wrap around branches without replacing them.
                if(getBlock(cx+ix,ty,cz+iz)==6)continue;
                // Block 23 appears only where the noise value at channel 51 is below 0.012; other
                // cells get block 7.
                setBlock(cx+ix,ty,cz+iz,
                        noiseAt(cx+ix,cz+iz*7+ty,51)<.012?(byte)23:(byte)7);
            }
    }

    private void buildGateway() {
        float[] spawnPoint=SpawnLayout.spawnPoint(chunk);
        float playerX=spawnPoint[0], playerZ=spawnPoint[2];
        // The spawn pad is a mound of radius 6.5 and height 41.5 at the spawn point; y is ignored.
        buildMound(playerX,playerZ,6.5f,41.5f,30,(byte)16,
                (byte)16,true);
        int cellX=World.toCell(playerX), cellZ=World.toCell(playerZ);
        int top=World.toCell(41.5)-1;
        for(int x=-14;x<=14;x++)for(int z=-14;z<=14;z++){
            float distance=distance2D(cellCenter(cellX+x),cellCenter(cellZ+z),playerX,playerZ);
            // On the pad's top layer, a trim ring at radius 5.8 and a centre dot of radius 1.2 are
            // drawn.
            if(Math.abs(distance-5.8f)<.4f||distance<1.2f)
                setBlock(cellX+x,top,cellZ+z,(byte)23);
        }
        float tangentX=.174f, tangentZ=-.985f;
        for(int side=-1;side<=1;side+=2)buildTree(playerX+tangentX*4.6f*side,
                playerZ+tangentZ*4.6f*side,41.5f,10,.7f,(byte)23,
                (byte)16,false);
        // The beam between the two trees sags as a parabola, from 53.6 at the middle to 52 at
        // either tree.
        for(float t=-4.6f;t<=4.6f;t+=.25f){
            float x=playerX+tangentX*t, z=playerZ+tangentZ*t,
                    y=52+1.6f*(1-(t/4.6f)*(t/4.6f));
            fillBox(x-.5f,y,z-.5f,x+.5f,y+.9f,z+.5f,(byte)23);
        }
        // Path leading away from the spawn pad.
        float gateX=playerX+3.283f, gateZ=playerZ-6.181f;
        // The path runs from the pad edge to a point past the gate. Its end height is read from
        // the current surface, so it follows whatever the earlier builders left there.
        buildPath(playerX+2.5795f,playerZ-4.8565f,41.5f,gateX+1.4070001f,gateZ-2.6490002f,surfaceHeight(gateX,gateZ),4f,
                (byte)16,true,1);
    }

    private void buildOuterRing() {
        for(int i=0;i<8;i++){
            // The eight mounds are offset by π/8 so that they fall between the deck's eight
            // spokes. Heights alternate: 43 for even i and 44.5 for odd i.
            double angle=i*Math.PI/4+Math.PI/8;
            float[] point=pointOnCircle(angle,36);
            float rise=40+(i%2==0?3:4.5f);
            buildMound(point[0],point[1],5.5f,rise,6,(byte)16,
                    (byte)16,true);
            // Path from the mound inward.
            float[] inner=pointOnCircle(angle,29.5f), outer=pointOnCircle(angle,22);
            buildPath(inner[0],inner[1],rise,outer[0],outer[1],40,3.2f,(byte)16,true,1);
            ArcDrawer.drawArc(this,point[0],point[1],6.1f,40,rise,(byte)16,(byte)16,ArcDrawer.ArcStyle.RING,new double[]{angle+Math.PI});
            // Even mounds get a pickup, and the flag is set for mounds 0 and 4. Odd mounds get a
            // brazier.
            if(i%2==0) buildPickup(point[0],rise,point[1],i%4==0); else
                spawnFeature(ObjectType.BRAZIER,point[0],rise,point[1],1,0xffffff);
            // Short bar between neighbouring mounds, with a trim line on top.
            double cartAngle=angle+Math.PI/8;
            float[] left=pointOnCircle(cartAngle-.07,44), right=pointOnCircle(cartAngle+.07,44);
            buildPath(left[0],left[1],right[0],right[1],40,1.6f,1,(byte)16,0);
            buildPath(left[0],left[1],right[0],right[1],41.6f,.5f,1.2f,(byte)23,0);
        }
        for(int i=0;i<20;i++){
            float[] p=pointOnCircle(i*Math.PI*2/20,55);
            if(placeSupportBlock(p[0],p[1],8))continue;
            float y=surfaceHeight(p[0],p[1]);
            // Trees at 5 evenly spaced positions are skipped if they fall within 8 of a feature.
            // Indices 3, 10 and 17 get the last flag set.
            buildTree(p[0],p[1],y,9,.8f,(byte)16,(byte)23,i%7==3);
            // Column fill is then done under each tree.
            fillBelow(p[0],p[1],y,(byte)3);
        }
        for(int i=0;i<4;i++){
            float[] p=pointOnCircle(i*Math.PI/2+Math.PI/4,49);
            if(placeSupportBlock(p[0],p[1],8))continue;
            float y=surfaceHeight(p[0],p[1]);
            fillBox(p[0]-1.5f,y,p[1]-1.5f,p[0]+1.5f,y+1.5f,p[1]+1.5f,(byte)16);
            spawnFeature(ObjectType.STATUE,p[0],y+1.5f,p[1],1.4f,0xfff0c0);
        }
        // Two jump links from the inner area up to the mound ring.
        float[] lowA=pointOnCircle(.2,16), highA=pointOnCircle(3.5342917352885173,36);
        // 3.534 rad is 9π/8 and π/8 is mound 0's angle, so these links land on mounds 4 and 0 at
        // their height of 43. The second link starts at 0.2+π, opposite the first.
        placeJumpStone(lowA[0],lowA[1],highA[0],43,highA[1]);
        float[] lowB=pointOnCircle(3.3415926535897933,16), highB=pointOnCircle(Math.PI/8,36);
        placeJumpStone(lowB[0],lowB[1],highB[0],43,highB[1]);
    }

    // True where the gate passage, the tower or the spawn pad, widened by the
    // given buffer, covers the point.
    private boolean placeSupportBlock(float x,float z,float buffer) {
        float[] local=toLocal(x,z);
        // In local coordinates, the passage covers 64 to 105 along and 17 to each side, before the
        // buffer is added.
        if(local[0]>64-buffer&&local[0]<105+buffer&&Math.abs(local[1])<17+buffer) return true;
        if(distance2D(x,z,towerX,towerY)<11.05f+buffer) return true;
        float[] spawn=SpawnLayout.spawnPoint(chunk);
        return distance2D(x,z,spawn[0],spawn[2])<8+buffer;
    }

    private void buildOutcrops() {
        double[] home={.35,1.2,4.3,5.,5.75};
        for(int i=0;i<home.length;i++){
            // Each hill's angle is jittered by ±0.1 rad and its distance is 148 to 170. The radius
            // is 10 to 15 and the apex 32 to 46, all drawn from the shared random source, so the
            // call order fixes the layout.
            double angle=home[i]+(random.nextDouble()-.5)*.2;
            float distance=148+random.nextFloat()*22;
            float[] point=pointOnCircle(angle,distance);
            float radius=10+random.nextFloat()*5;
            float apex=32+random.nextFloat()*14;
            // Keep the whole hill inside the map.
            point[0]=Math.clamp(point[0],radius+6,scaleX-radius-6);
            point[1]=Math.clamp(point[1],radius+6,scaleZ-radius-6);
            raiseHill(point[0],point[1],radius,apex);
            surfaceHeight(point[0],point[1]);
            // Four trees stand 5 units from the hill centre, 90 degrees apart. Each sits on the
            // surface just raised.
            for(int tree=0;tree<4;tree++){
                double treeAngle=tree*Math.PI/2+.4;
                float tx=point[0]+(float)Math.cos(treeAngle)*5,tz=point[1]+(float)Math.sin(treeAngle)*5;
                buildTree(tx,tz,surfaceHeight(tx,tz),4+random.nextFloat()*3,.6f,(byte)16,
                        (byte)23,random.nextFloat()<.4f);
            }
            placeFeature(ObjectType.CRYSTAL,point[0],point[1],1.3f,0xffd860);
            addSurfaceMarker(point[0]+2.5f,point[1]+2.5f);
            // Every other hill gets a jump link onto its inner slope and one from
            // the hill towards the centre.
            if(i%2==0){
                float outX=(float)Math.cos(angle),outZ=(float)Math.sin(angle);
                float[] jumpStart=pointOnCircle(angle,96);
                // midA is 6 units toward the centre from the hill top, on its inner slope. The
                // link starts at radius 96 on the same angle.
                float[] midA={point[0]-outX*6,point[1]-outZ*6};
                placeJumpStone(jumpStart[0],jumpStart[1],midA[0],surfaceHeight(midA[0],midA[1]),midA[1]);
                // midB is radius-4 inward and 4 to the side. It links to a point at radius 62 and
                // height 40, back near the island edge.
                float[] midB={point[0]-outX*(radius-4)-outZ*4,point[1]-outZ*(radius-4)+outX*4};
                float[] high=pointOnCircle(angle,62);
                placeJumpStone(midB[0],midB[1],high[0],40,high[1]);
            }
        }
    }

    private void raiseHill(float cx,float cz,float radius,float crown){
        int reach=(int)Math.ceil((radius+4)*2);
        int bx=World.toCell(cx), bz=World.toCell(cz);
        for(int x=-reach;x<=reach;x++)for(int z=-reach;z<=reach;z++){
            float wx=cellCenter(bx+x),wz=cellCenter(bz+z);
            double distance=Math.hypot(wx-cx,wz-cz);
            // Like fillTerrain at a smaller scale: the radius varies by up to 15% times the noise
            // value. The top drops by up to 1 over the outer fifth.
            double limit=radius*(1+noiseF.sample(wx/5.0,wz/5.0)*.15);
            if(distance>limit)continue;
            double edge=distance/limit,top=crown-smoothstep(.8,1,edge)*1;
            double depth=Math.pow(1-edge*edge,.7)*radius*.8+noiseB.sample(wx/5.0,wz/5.0,2)*3+1.5;
            int topCell=World.toCell(top);
            for(int y=Math.max(1,World.toCell(top-depth));y<=topCell;y++)
                setBlock(bx+x,y,bz+z,y==topCell?(edge<.4?(byte)16:(byte)1)
                        :topCell-y<3?(byte)2:(byte)3);
        }
    }

    private void scatterDecor() {
        int[] palette={0xff9ad0,0xffe27a,0xffffff,0xd8a0ff,0xffc0e0};
        // There are 52,000 random tries over the map with a 4-unit margin. Only cells whose
        // surface block is 1 and that lie beyond radius 57 and clear of features are used.
        for(int i=0;i<52000;i++){
            float x=4+random.nextFloat()*(scaleX-8), z=4+random.nextFloat()*(scaleZ-8);
            if(surfaceBlock(x,z)!=1)continue;
            float radial=distance2D(x,z,halfX,halfZ), roll=random.nextFloat();
            if(radial<57||placeSupportBlock(x,z,2))continue;
            // The roll bands give a 3% tree (half with each tint), 6% bush, 17% flowers, 1.5%
            // column, 1% crystal, and 71.5% grass.
            if(roll<.03f)placeFeature(ObjectType.TREE_OAK,x,z,.8f+random.nextFloat()*.6f,
                    roll<.015f?0xfff0a0:0xffe0f0);
            else if(roll<.09f)placeFeature(ObjectType.BUSH,x,z,.8f+random.nextFloat()*.5f,0xffffff);
            else if(roll<.26f)placeFeature(ObjectType.FLOWERS,x,z,1,
                    palette[random.nextInt(palette.length)]);
            else if(roll<.275f)placeFeature(ObjectType.COLUMN,x,z,.45f+random.nextFloat()*.3f,0xffffff);
            else if(roll<.285f)placeFeature(ObjectType.CRYSTAL,x,z,.7f+random.nextFloat()*.4f,0xffd860);
            else placeFeature(ObjectType.GRASS,x,z,.8f+random.nextFloat()*.6f,0xffffff);
        }
        for(int i=0;i<12;i++){
            // Twelve banners sit at radius 53.5, 30 degrees apart, with alternating tints. Spots
            // near features are skipped, so fewer than 12 may appear.
            float[] p=pointOnCircle(i*Math.PI/6+.13,53.5f); if(placeSupportBlock(p[0],p[1],3))continue;
            placeFeature(ObjectType.BANNER,p[0],p[1],1.1f,i%2==0?0xf4f4ff:0xe8b030);
        }
        for(int i=0;i<90;i++){
            float x=5+random.nextFloat()*(scaleX-10), z=5+random.nextFloat()*(scaleZ-10),
                  y=12+random.nextFloat()*60;
            // Asteroids are only kept beyond radius 124, outside the island, at heights 12 to 72.
            if(distance2D(x,z,halfX,halfZ)<124)continue;
            createFeature(ObjectType.ASTEROID,x,y,z,.8f+random.nextFloat()*2.2f,0xf8ecd8);
        }
    }

}
