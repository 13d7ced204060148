/*
 * Renders one frame of a scrolling race level and places the player at a start point. Positions
 * use fixed point: playerX, playerY and the values in startPositions and animTable are shifted
 * right by 7 to get pixels, while cameraX and cameraY are already in pixels. draw() runs the
 * passes in a fixed order: background, tile layer (drawTiles), an entity pass (drawGrid with
 * basePass true), the player and its markers, a second grid pass for overlays, and then the HUD.
 * drawGrid walks map cells and hands each cell's run of 9-byte records in commands to drawCell and
 * then drawEntity, which switches on the record's type byte. resetCameraPosition seeds the player
 * position either from the per-level table or from a start entity's record.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// 게임보드 핵심 클래스
public final class GameBoard implements GameConstants 
{
    // 현재 상태
    public static int state             =   0;      // 현재 게임 진행 단계용

    private static Sprite[] sprites;            // 전체 타일용 스프라이트들 
    /**
     * The code is doubled to find its pair; entry 2*code is the left 16-pixel sprite and 2*code+1
     * is the right one, and -1 means nothing is drawn in that half.
     */
    private static byte[] spriteMap;            // 타일 코드 -> 스프라이트 인덱스 2개
    /**
     * Each tile owns 32 consecutive codes laid out as 8 rows of 4 columns, and each code covers a
     * 32x16 pixel area. The tile's first code is at tile << 5 and its row r, column c code is at
     * (tile << 5) + (r << 2) + c.
     */
    private static short[] tileCodes;           // 타일별 코드 (타일당 32개)
    /**
     * Indexed row-major as cellY * mapWidth + cellX, and the value is a tile number for tileCodes.
     */
    private static short[] mapCells;            // 전체맵 레벨 데이터들(타일용)
    private static int mapWidth;                // 맵 너비 (타일 단위, 타일 하나는 128 픽셀)
    private static int mapHeight;               // 맵 높이 (타일 단위)
    private static int baseLevel;
    private static int cameraOffsetY;
    /**
     * Indexed by levelId, so draw only works for levelId 0 to 2; only column 0 is read in this
     * class.
     */
    private static final int[][] backgroundColors = {{2621483, 2621483}, {3632, 3632}, {2181631, 2181631}};    // 레벨별 배경색

    private static int cameraX, cameraY;            // 카메라 좌표(X,Y)
    public static int viewRight, viewBottom;        // 화면 영역 X:우측, Y:하단
    public static int viewLeft;                     // 화면 영역 X:좌측
    public static int gridOffset;

    private static Sprite[][] markerSprites;        // 마커 스프라이트들
    private static int playerIndex;                 // 플레이어 캐릭터 인덱스
    private static int stageMode;
    /**
     * Stored as pixels * 128, so >> 7 gives a pixel position that can be compared with cameraX and
     * cameraY.
     */
    private static int playerX, playerY;            // 플레이어 위치 좌표값 (X,Y)
    private static int lastWorldX, lastWorldY;      // 이전 카메라 위치값(X,Y)
    private static boolean lapDone;
    /**
     * Holds a byte offset into commands, like the values in entityIndex, and is not a record
     * count.
     */
    private static int activeEntityIndex;           // 따로 그릴 엔터티의 인덱스 (-1 이면 없음)
    private static int playerOffsetY;               // 플레이어 스프라이트 Y 보정값
    /**
     * For each level, holds x,y pairs with one pair per lap (index currentLap*2 and
     * currentLap*2+1), in units of 16 pixels, because resetCameraPosition shifts them left by 11
     * (7 for fixed point plus 4).
     */
    private static final int[][] startPositions;    // 레벨별 시작 위치 (X , Y)

    private static long elapsedTime;            // 레이스 타임(경과시간)
    private static long frameTicks;
    private static long bestRaceTime;           // 최고기록 타임
    private static boolean boostActive;         // 부스트 사용중 (깜빡임 표시)
    private static int boostTimer;              // 부스트 사용중 카운트 값
    private static boolean showAltMarker;
    private static boolean finishing;
    private static int entityDataOffset;        // 시작 엔터티의 데이터 offset (0 이면 기본 시작 위치)
    /**
     * True during the first grid pass, which draws the entities themselves, and false during the
     * second pass, where drawEntity only draws creature overlays above the player.
     */
    private static boolean basePass;            // 첫번째(기본) 그리기 단계 Flag
    private static Sprite[][] objectSprites;
    private static Sprite[][] effectSprites;
    private static Sprite[][] entitySprites;
    /**
     * Each value is the byte offset in commands of the cell's first record; the cell's records
     * follow each other 9 bytes apart.
     */
    private static short[] entityIndex;         // 셀별 첫 엔터티 offset
    private static byte[] entityCount;          // 셀별 엔터티 개수
    /**
     * Each record is 9 bytes: 0 type (negative means skip), 1 colour or bitmask, 2 and 3 unsigned
     * pixel offset inside the cell, 4 variant, 5 a per-type parameter, 7 and 8 cell X and Y.
     */
    private static byte[] commands;             // map data + entity data
    private static final int[] offsetTable;
    private static Sprite sparkSprite;
    /**
     * Slot n begins at n*7 and is picked by byte 5 of a record. Entry 2 feeds the panel colour,
     * and entries 3 and 4 are fixed-point x and y offsets.
     */
    private static int[] animTable;             // 엔터티별 7개 값
    private static int itemAnimSlot;
    private static int signAnimSlot;
    private static int checkpointCount;
    private static boolean needsRedraw;
    private static int levelId;                 // 레벨 아이디(idx)
    private static int currentLap;
    public static boolean menuOpen;
    private static final int[][] panelColorsA;
    private static final int[][] panelColorsB;
    private static final int[][] bottomColors;
    private static final int[] arrowOffsets;
    private static final int[][] anchorOffsets;
    private static int creatureState;
    private static int anchorX;     
    private static int bubbleBaseX;    
    private static int anchorY;    
    private static int bubbleBaseY;     
    private static int animPhase;       //  entity 애니 프레임  
    private static int facing;          // 좌/우 방향용 (0 : 왼쪽)
    private static int decayTimer;
    private static boolean hasBonus;
    private static int bonusTimer;
    private static int arcY;     
    private static int bobOffset;    
    private static int blinkPhase;      //  깜빡임 frame  
    private static int fallTimer;

    /**
     * Clears state through reset() and then places the player. Without a start entity, the
     * position comes from the level/lap table. With one, it comes from that entity's cell and
     * in-cell offset, pushed down by the height of objectSprites[4][0] plus 2 pixels.
     */
    private static void resetCameraPosition() 
    {
        reset();
        
        // Zero is the marker for having no start entity, so a record stored at commands offset 0
        // can never be used as a start point.
        if (entityDataOffset == 0) 
        {
            // 기본 시작 위치
            playerX = startPositions[levelId][currentLap << 1];
            // Example: a table value of 3 becomes 3 << 11 = 6144, and 6144 >> 7 = 48 pixels.
            playerY = startPositions[levelId][(currentLap << 1) + 1];
            
            playerX = playerX << 11;             
            playerY = playerY << 11;
                 
            // Only the table branch calls checkFinish after setMode(0); the entity branch does
            // not.
            setMode(0);
            checkFinish();
        } 
        else 
        {
            // 엔터티로 지정된 시작 위치
            byte sMapX = commands[entityDataOffset + 7];
            // The cell coordinates are signed bytes, so a map larger than 127 cells in either
            // direction cannot be addressed from here.
            byte sMapY = commands[entityDataOffset + 8];
            // The in-cell offset is masked with 255 so that offsets of 128 to 255 pixels stay
            // positive. Cell * 128 + offset gives pixels, and the following << 7 converts that to
            // fixed point.
            playerX = (sMapX << 7) + (commands[entityDataOffset + 2] & 255);
            playerX = playerX << 7;
            
            playerY = (sMapY << 7) + (commands[entityDataOffset + 3] & 255);
            playerY = playerY << 7;        
            // The height is added in pixels and then shifted, which moves the player's y below the
            // start object's sprite.
            playerY += (objectSprites[4][0].frameHeight + 2) << 7; 
            
            lastWorldX = playerX;
            // The previous-position pair starts at the player, with y 16 pixels higher.
            lastWorldY = playerY - (16 << 7);
            
            setMode(0);
        }
    }

    
    /**
     * Race time only builds up while state is 2, and updateView runs only when time is actually
     * added.
     */
    public static void addTime( long ticks ) 
    {
        if (state == 2) 
        {
            elapsedTime += ticks;
            updateView();
        }
    }
    
    public static void draw( Graphics g) 
    {
        try 
        {
            // When the menu is open or in state 6, the whole frame is delegated to
            // GameScreen.drawScreen with a 1-based lap number, and nothing of the level is drawn.
            if ( menuOpen || state == 6) 
            {
                GameScreen.drawScreen(g, levelId, currentLap + 1, false);
                return;
            }

            // The play area starts 25 pixels down and is 128x78. Every draw call that follows uses
            // coordinates relative to that area until the matching translate back before drawHud.
            g.translate(0, 25);
            g.setClip(0, 0, 128, 78);

            drawBackground(g);
            drawTiles(g);
            // These give the player's screen position in pixels. The sprite is drawn at 13 pixels
            // left and 24 pixels up from it, plus playerOffsetY.
            int offX = (playerX >> 7) - cameraX;
            int offY = (playerY >> 7) - cameraY;
            // The first drawGrid pass draws the entities behind the player. The second pass, after
            // basePass is cleared, draws only the creature overlays in front of it.
            basePass = true;
            drawGrid(g);
            drawObjects(g);
            // frameCounts holds the current frame of each animation slot, and that value picks the
            // frame of the player sprite.
            int playerframe = Animations.frameCounts[playerIndex];
            if (state == 2) 
            {
                //  부스트 중에는 깜빡임
                if (!boostActive || (boostTimer & 1) == 0) 
                {
                    // While boost is active the player is hidden on odd boostTimer values, which
                    // gives the blink.
                    Animations.frames[playerIndex][playerframe].draw(g, offX - 13, offY + playerOffsetY - 24);
                }
                // The two markers exclude each other: showAltMarker suppresses marker 22. Both use
                // GameScreen.tick & 1 to switch between two frames.
                if (finishing && !showAltMarker) 
                {
                    markerSprites[22][GameScreen.tick & 1].draw(g, offX - 13, offY + playerOffsetY - 24);
                }
                if (showAltMarker) {
                    markerSprites[21][GameScreen.tick & 1].draw(g, offX - 13, offY + playerOffsetY - 24);
                }
            }
            
            if (checkpointCount > 0) 
            {
                drawMarkers(g);
            }
            basePass = false;
            drawGrid(g);

            if (state == 4 || state == 5) 
            {
                drawStatus(g);
            }

            // The translate is undone before the HUD so that drawHud draws in full-screen
            // coordinates.
            g.translate(0, -25);
            drawHud( g );
            needsRedraw = false;
        } catch (Exception e) 
        {
            // An exception stops the frame at the step where it was thrown; needsRedraw stays set
            // and the translate may still be in effect.
            e.printStackTrace();
        }
    }
            
    //  배경용
    private static void drawBackground( Graphics g) 
    {
        // Fills exactly the play area set up in draw, not the HUD strip.
        g.setColor(backgroundColors[levelId][0]);
        g.fillRect(0, 0, 128, 78);
    }

    // draw map blocks using mapCells
    private static void drawTiles( Graphics g) 
    {
        // The tile range runs from the cell under the camera's left/top edge to the cell under its
        // right/bottom pixel. Example: cameraX 200 gives cells 1 to (200+127)>>7 = 2.
        int mX = cameraX >> 7;                //  PX to tile X
        int mY = cameraY >> 7;                //  PY to tile Y
        int px = cameraX >> 5;                //  Px / 32
        int py = cameraY >> 4;                //  Py / 16
        // offX and offY are the first code column and row inside the first tile. Example: cameraX
        // 200 gives 200>>5 = 6 and 6 % 4 = 2, so drawing starts at column 2.
        int offX = px % 4;                    //  타일 내부 시작 열
        int offY = py % 8;                    //  타일 내부 시작 행

        int maxTx = (cameraX + 128 - 1) >> 7;                //  마지막으로 그릴 타일 X
        int maxTy = (cameraY + 78 - 1) >> 7;                 //  마지막으로 그릴 타일 Y
        // These are the pixel widths and heights of the part of the first tile that is scrolled
        // off. They are used once to place the second tile and are then cleared to 0.
        int maxX = offX << 5;
        int maxY = offY << 4;

        int rowOff   = offY << 2;
        // A partly hidden code starts left of or above the play area. Example: cameraX 200 gives
        // -(200 % 32) = -8.
        int startX = -(cameraX % 32);
        int startY = -(cameraY % 16);

        int xMin;
        int rowMaxX;
        int drawX = startX;            // Graphic X
        int drawY = startY;            // Graphic Y

        short tile;                //  Tile index
        int ptr;                   //  tileCodes index

        // Only the first row of tiles starts at row offY, and only the first column of tiles
        // starts at column offX; after that, every tile is drawn from its row 0 and column 0.
        for (int cY =  mY; cY <= maxTy; cY++) 
        {
            xMin = offX;
            rowMaxX = maxX;
       
            byte tIdx1;
            byte tIdx2;
            int keep = cY * mapWidth;
            for (int cX = mX; cX <= maxTx; cX++) 
            {
                tile = mapCells[keep + cX];
                // Points at the first visible code of this tile: tile*32, plus row offset*4, plus
                // first column.
                ptr  = (tile << 5) + rowOff + xMin;
                int inByx =  drawY;
                for (int row = offY; row < 8; row++) 
                {
                    int cellX = drawX;
                    for (int col = xMin; col < 4; col++) 
                    {                        
                        // ptr is advanced before the right-edge test, so the skip below adds one
                        // less than the number of columns left.
                        int sVal  = tileCodes[ptr++];
                        if (cellX >= 128) 
                        {
                            // The rest of this row is skipped once the screen's right edge is
                            // passed, so ptr lands at the end of the row.
                            ptr += 4 - col - 1;
                            break;
                        }
                        
                        // Codes whose pair would fall outside spriteMap are ignored; such a code
                        // does not move cellX on.
                        if ( (sVal = sVal << 1 ) < spriteMap.length && sVal + 1 < spriteMap.length ) 
                        {
                            // The two halves are placed 16 pixels apart in the 32-pixel-wide code
                            // area.
                            tIdx1 = spriteMap[ sVal ];
                            tIdx2 = spriteMap [ sVal + 1 ];
                            g.setColor(0xFF0000);                            
                            try 
                            {
                                if (tIdx1 != -1) 
                                {
                                    sprites[tIdx1].draw(g, cellX, inByx );
                                }
                                
                                if (tIdx2 != -1) 
                                {                
                                    sprites[tIdx2].draw( g ,cellX + 16, inByx );
                                }
                            } catch (Exception e) 
                            {
                            }
                            // Each code covers 32 pixels across and each code row covers 16 pixels
                            // down, so a full tile is 4*32 by 8*16, or 128x128.
                            cellX += 32;
                        }
                    }
                    inByx += 16;
                    // Stops at the bottom of the 78-pixel play area so rows below it are not
                    // walked.
                    if (inByx >= 78) 
                    {
                        break;
                    }                    
                    // After a row, ptr is at the start of the next row plus zero. Adding xMin
                    // moves it back to the first visible column.
                    ptr += xMin;
                    
                }
                // Example: with cameraX 200, the first tile draws columns 2 and 3 at x = -8 and
                // 24, and the next tile starts at -8 + 128 - 64 = 56, which is world x 256 - 200.
                drawX += 128 - rowMaxX;
                rowMaxX = 0;
                xMin = 0;
                
            }
            drawX = startX;
            // Moves drawY the same way as drawX, so the next tile row begins below the part of the
            // first row that was visible.
            drawY += 128 - maxY;
            rowOff = 0;
            offY = 0;
            maxY = 0;
        }
    }

    // 셀 단위로 엔터티들을 그린다
    private static void drawGrid(Graphics g) 
    {
        // viewRight and viewBottom are read as pixel bounds of the view, and shifting them by 7
        // gives the last visible cell.
        int mX = cameraX >> 7;
        int mY = cameraY >> 7;             
        int maxX = viewRight >> 7;
        int maxY = viewBottom >> 7;                         
        // Gives the screen position of the first cell's top-left corner, which is 0 or negative.
        int offX = -(cameraX % 128);
        int offY = -(cameraY % 128);        

        int startX;

        // The walk starts up to two cells left and one cell up, and ends one cell right and up to
        // three cells down, never past the map edge. This lets entities anchored in a nearby cell
        // but reaching into view still be drawn.
        if (mX > 1) {
            mX -= 2;
            offX -= 256;
        } else if (mX > 0) {
            mX -= 1;
            offX -= 128;
        }
        if (mY > 0) {
            mY -= 1;
            offY -= 128;
        }        
        if (maxX < mapWidth - 1) {
            maxX += 1;
        }        
        // 맵의 제일 끝 제한용 
        int blockMax = 0;
        // Example: mapHeight 10 with maxY 2 gives min(8,4) = 4, so maxY becomes 5. With maxY 8 it
        // gives 2, so maxY becomes 9, the last row.
        if ((blockMax = Math.min(mapHeight - maxY, 4)) > 1)
        {
            maxY += blockMax - 1;
        }        
        // Each cell row restarts at this x. Cells are drawn in rows, left to right, 128 pixels
        // apart.
        startX = offX;
        int mapIdx;
    
        for (int cY = mY; cY <= maxY; cY++) 
        {
            mapIdx = (cY * mapWidth + mX)  ;
            for (int cX = mX; cX <= maxX; cX++) 
            {
                drawCell(g, mapIdx, offX, offY);
                offX+= 128;
                mapIdx++;                                
            }                        
            offX = startX;
            offY+= 128;
        }
        
        /* draw active entity last */
        if (activeEntityIndex != -1) {
            // The active entity is skipped by drawCell and drawn here last, at its own cell from
            // bytes 7 and 8, so it appears on top of every other entity in the same pass.
            drawEntity(g, activeEntityIndex, (commands[activeEntityIndex + 7] << 7) - cameraX, (commands[activeEntityIndex + 8] << 7) - cameraY);
        }
    }   
        
    // 엔터티 그리기 
    private static void drawCell( Graphics g, int cellIndex, int offX, int offY) 
    {
        // Indexes past the table are ignored, which covers cells the widened walk in drawGrid can
        // reach.
        if (cellIndex >= entityIndex.length) 
        {
            return;
        }
        
        byte count;
        int baseIdx;
        count = entityCount[cellIndex];
        // All of a cell's entities are drawn relative to that cell's top-left screen corner.
        baseIdx = entityIndex[cellIndex];                
       
        for (int i = 0; i < count; i++) 
        {
            // This avoids drawing the active entity twice, since drawGrid draws it separately at
            // the end.
            if (baseIdx != activeEntityIndex) {
                drawEntity(g, baseIdx, offX, offY);
            }
            baseIdx += 9;            // 엔터티 하나당 9 바이트
        }
    }
                        
    /**
     * Draws a 32x13 pixel bar split into three parts of widths (c+1)*4, 16 and (3-c)*4. Each part
     * has a fill, a top line from panelColorsB and a bottom line from bottomColors. Example:
     * colorIdx 1 gives 8, 16 and 8, so the 16-pixel middle band moves 4 pixels right for each
     * step. colorIdx must be 0 to 3 to keep the widths from going negative.
     */
    private static void drawPanel(Graphics g, int offX, int offY, int colorIdx   ) 
    {
        g.setColor(panelColorsA[colorIdx][0] );
        g.fillRect(offX, offY, ((colorIdx + 1) * 4), 12);
        g.setColor(panelColorsA[colorIdx][1] );
        g.fillRect(offX + ((colorIdx + 1) * 4), offY, 16, 12);
        g.setColor(panelColorsA[colorIdx][2] );
        g.fillRect(offX + ((colorIdx + 1 + 4) * 4), offY, ((3 - colorIdx) * 4), 12);
        
        g.setColor(panelColorsB[colorIdx][0] );
        g.fillRect(offX, offY, ((colorIdx + 1) * 4), 1);
        g.setColor(panelColorsB[colorIdx][1] );
        g.fillRect(offX + ((colorIdx + 1) * 4), offY, 16, 1);
        g.setColor(panelColorsB[colorIdx][2] );
        g.fillRect(offX + ((colorIdx + 1 + 4) * 4), offY, ((3 - colorIdx) * 4), 1);

        g.setColor(bottomColors[colorIdx   ][0] );
        g.fillRect(offX, offY + 12, ((colorIdx + 1) * 4), 1);
        g.setColor(bottomColors[colorIdx   ][1] );
        g.fillRect(offX + ((colorIdx + 1) * 4), offY + 12, 16, 1);
        g.setColor(bottomColors[colorIdx   ][2] );
        g.fillRect(offX + ((colorIdx + 1 + 4) * 4), offY + 12, ((3 - colorIdx) * 4), 1);
        
    }            
    
    /**
     * Draws one 9-byte record at the given cell origin by its type byte. In the overlay pass it
     * ignores the record and draws only the creature overlays. Most cases return right after
     * drawing; the cases that break (2, 8, 7-group with variant 2, 80) also end the method.
     */
    private static void drawEntity( Graphics g, int entityPtr , int offX, int offY) 
    {        
        byte eType;
        // A negative type marks a record that is never drawn, in either pass.
        if ( (eType = commands[entityPtr + 0]) < 0 ) 
        {
            return;
        }
                        
        byte eColor = commands[entityPtr + 1];
        // The position bytes are signed, so they are masked below to give an offset of 0 to 255
        // pixels from the cell origin.
        byte eX = commands[entityPtr + 2];  // PX
        byte eY = commands[entityPtr + 3];  // PY         
        byte eVariant = commands[entityPtr + 4];
        byte eDir = commands[entityPtr + 5];        
        
        // Entity offset
        offX += (eX & 0xff);        
        offY += (eY & 0xff);

        // In the overlay pass, states 7 and 12 centre frame animPhase&1 of sprite set 11 on the
        // player, 15 pixels up. States 8 and 13 draw frame 0 at the bubble base, offset by half a
        // width and a full height of set 0.
        if (!basePass) 
        {
            if (creatureState == 7 || creatureState == 12) {
                offX = (playerX >> 7) - cameraX - (entitySprites[11][0].frameWidth / 2);
                offY = (playerY >> 7) - cameraY - 15 - (entitySprites[11][0].frameHeight / 2);
                entitySprites[11][animPhase & 1].draw(g, offX, offY);
            } else if (creatureState == 8 || creatureState == 13) {
                offX = bubbleBaseX - cameraX + (entitySprites[0][0].frameWidth >> 1);
                offY = bubbleBaseY - cameraY + entitySprites[0][0].frameHeight;
                entitySprites[11][0].draw(g, offX, offY);
            }
            return;
        }

        // Types are matched exactly. Any type without a case here, including those sent to
        // drawSpecial, draws nothing in the base pass.
        switch (eType) 
        {
            // 가로 줄
            case 0:
            {
                // A colour of 0 means all three slots, 7 = binary 111.
                if (eColor == 0) 
                {
                    eColor = 7;
                }
            
                // All items share the animation frame of itemAnimSlot, so they flash together.
                int colorIndex = Animations.frameCounts[itemAnimSlot];
                int cy = eColor;
                // Each bit, from the lowest, is one item slot 12 pixels to the right of the last.
                // Example: 5 = 101 draws at offX and offX + 24 and leaves the middle slot empty.
                while (cy > 0) 
                {
                    if ((cy & 1) > 0) 
                    {
                        objectSprites[6][colorIndex].draw(g, offX, offY);
                    }
                    cy >>= 1;
                    offX += 12;
                }
                return;
            }

            // 세로 줄
            case 1:            
            {
                // This is the vertical form of case 0: the same bitmask rule, with slots 12 pixels
                // apart going down.
                if (eColor == 0) 
                {
                    eColor = 7;
                }
            
                int colorIndex = Animations.frameCounts[itemAnimSlot];
                int cy = eColor;
                while (cy > 0) 
                {
                    if ((cy & 1) > 0) 
                    {
                        objectSprites[6][colorIndex].draw(g, offX, offY);
                    }
                    cy >>= 1;
                    offY += 12;
                }
                return;
            }

            case 2:
                // Variants 0 and 1 draw the frame and then either the frame-0 face
                // (objectSprites[3]) or the colour face 1+eColor, depending on the sign animation.
                // Every other variant draws objectSprites[2] instead.
                if ( eVariant == 0 || eVariant == 1  ) 
                {
                    // Only variant 0 uses byte 5 here, as an index into offsetTable, to lift the
                    // sign by that many pixels.
                    if (eVariant == 0 && commands[entityPtr + 5] > 0) 
                    {
                        offY -= offsetTable[(commands[entityPtr + 5])];
                    }
                    objectSprites[1][0].draw(g, offX, offY);
                    if (Animations.frameCounts[signAnimSlot] == 0) 
                    {
                        objectSprites[3][0].draw(g, offX, offY);
                    } 
                    else 
                    {
                        objectSprites[1][1 + eColor].draw(g, offX, offY);
                    }
                } 
                else 
                {
                    objectSprites[2][0].draw(g, offX, offY);
                }
                // Variant 3 lifts the colour face by the value of byte 5 and variant 4 lifts it by
                // a fixed 28 pixels, both on top of objectSprites[2].
                if (eVariant == 3) 
                {
                    objectSprites[1][1 + eColor].draw(g, offX, offY - eDir) ;
                    return;
                } 
                if (eVariant == 4) 
                {
                    objectSprites[1][1 + eColor].draw(g, offX, offY - 28);
                    return;
                }
                break;

            case 3:
                // Three spark frames 8 pixels apart are clipped to a 24x16 box. The clip is then
                // set back to the 128x78 play area that draw sets up.
                GameScreen.clipArea(g , offX, offY, 24, 16);
                for (int i = 0; i < 3; i++) 
                {
                    sparkSprite.draw(g, offX, offY);
                    offX += 8;                    
                }
                g.setClip( 0 , 0 , 128 , 78);
                return;

            case 4:
                // The low two bits of the colour choose one of the sprite sets 16 to 19.
                objectSprites[(16 + (eColor & 3))][0].draw(g, offX, offY);
                return;

            case 5:
                drawSpecial( g, entityPtr, offX, offY);
                return;

            case 7:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 49:
            case 63:
            case 66:
            case 81:
            case 85:
            case 86:
            case 87:
                // For these types, variant 2 draws nothing; every other variant goes to
                // drawSpecial.
                if (eVariant != 2) 
                {
                    drawSpecial( g, entityPtr, offX, offY);
                    return;
                }
                break;

            case 8:
                // The base sprite is always drawn, and variant 1 adds objectSprites[5] over it at
                // the same point.
                objectSprites[4][0].draw(g, offX, offY);
                if (eVariant == 1) 
                {
                    objectSprites[(5)][0].draw(g, offX, offY);
                    return;
                }
                break;
            
            case 9:
                if (eVariant == 1) 
                {
                    objectSprites[(8)][0].draw(g, offX, offY);
                    return;
                } 
                objectSprites[(7)][0].draw(g, offX, offY);
                return;

            case 15:
                // The colour byte picks the sprite set, starting from 12, so eColor is used as an
                // offset and not as a frame.
                objectSprites[(12 + eColor)][0].draw(g, offX, offY);
                return;

            // 삼각형 배치
            case 50:
            {
                // A colour of 0 means all six slots, 63 = binary 111111, which fills rows of 1, 2
                // and 3 items.
                if (eColor == 0) 
                {
                    eColor = 63;
                }                
                
                // Row r holds r items, 12 pixels apart and 12 pixels below the row above. Each row
                // is shifted 6 pixels left so the triangle stays centred. Example with 63: row 1
                // at offX+12; row 2 at offX+6 and offX+18; row 3 at offX, offX+12 and offX+24.
                int replaceImagepoint = offX + 12;
                int colorIndex = Animations.frameCounts[itemAnimSlot];
                int rCount = 1;                
                int cy = eColor;
                
                while ( cy > 0) 
                {                    
                    // Bits are taken lowest first across rows. Once the mask runs out, the current
                    // row finishes without drawing and the loop stops.
                    int offbkX = replaceImagepoint - (6 * (rCount - 1));
                    for (int i = 0; i < rCount; i++ ) 
                    {
                        if (  (cy & 1) != 0 ) 
                        {
                            objectSprites[6][colorIndex].draw(g, offbkX, offY);
                        }
                        cy >>= 1;
                        offbkX += 12;                            
                    }
                    rCount++;
                    offY += 12;
                }
                return;
            }

            case 56:
            case 57:
            {
                // Byte 5 picks the animTable slot. Entries 3 and 4 are the moving x and y offset
                // in fixed point, and the block is drawn as four 16-pixel pieces in a 2x2 square.
                int iPptr = commands[entityPtr + 5] * 7;
                int pX = offX + (animTable[iPptr + 3] >> 7);
                int pY = offY + (animTable[iPptr + 4] >> 7);
                effectSprites[ 4 ][0].draw( g , pX, pY );
                effectSprites[ 4 ][1].draw( g , pX + 16, pY );
                effectSprites[ 4 ][2].draw( g , pX, pY + 16);
                effectSprites[ 4 ][3].draw( g , pX + 16, pY + 16);
                return;
            }

            // 회전하는 줄
            case 74:
            case 75:
            {
                // Byte 5 is the angle for getCos and getSin. The >> 10 below treats their results
                // as fixed point with 10 fractional bits.
                int cx = getCos( commands[entityPtr + 5] );
                int cy = getSin( commands[entityPtr + 5] );
                for (int k = 0; k < 8; k++) 
                {
                    int pX = 0;
                    // Eight points sit 8 pixels apart along a 64-pixel line, from pY 64 down to 8.
                    // They are rotated about the pivot (offX, offY+64), so at angle zero they run
                    // from offY up to offY+56.
                    int pY = 64 - k * 8;
                    effectSprites[ 0 ][0].draw( g ,offX + ((pX * cx - pY * cy) >> 10), offY + 64 - ((pX * cy + pY * cx) >> 10));
                }       
                return;
            }

            case 76:
            {
                // The three pieces are stacked top to bottom, each placed under the previous one
                // by that sprite's own frame height.
                effectSprites[1][0].draw(g, offX, offY);
                int iTemp = effectSprites[1][0].frameHeight;
                effectSprites[2][0].draw(g, offX, offY + iTemp);
                iTemp += effectSprites[2][0].frameHeight;
                effectSprites[3][0].draw(g, offX, offY + iTemp);
                return;
            }

            case 78:
            {
                // Entry 4 of the slot shifts the whole column vertically. The column is a top
                // piece (31), three middle pieces (32) and a bottom piece (33), 16 pixels apart
                // and 80 pixels in all.
                int iPptrWind = commands[entityPtr + 5] * 7;
                int pYWind = animTable[iPptrWind + 4] >> 7;
                sprites[(31)].draw( g , offX, offY + pYWind);                                
                pYWind += 16;
                for ( int k = 0; k < 3; k++ ) 
                {
                    sprites[32].draw(g, offX, offY + pYWind);
                    pYWind += 16;                                
                }
                sprites[33].draw( g , offX, offY + pYWind);                                
                return;
            }

            case 79:
            {
                // Byte 5 is a signed y for the bottom piece. Pairs of pieces 2 and 1 are then
                // stacked upward every 16 pixels until cy reaches -32 or less. Example: 32 draws
                // piece 3 at 32, then 2 at 16, 1 at 0, 2 at -16 and 1 at -32.
                int cy = commands[entityPtr + 5];
                effectSprites[3][0].draw(g, offX, offY + cy);
                cy -= 16;
                while ( cy > - 32) 
                {
                    effectSprites[2][0].draw( g ,offX, offY + cy);
                    cy -= 16;
                    effectSprites[1][0].draw(g, offX, offY + cy);
                    cy -= 16;
                }
                return;
            }

            case 80:
            {
                // State 3 clips the creature at 256 minus cameraY. The clip is replaced again at
                // the end of this case.
                if (creatureState == 3 ) 
                {
                    g.setClip(0, 0, 128, 256 - cameraY );
                }
            
                // The creature is drawn from the shared anchor fields and not from the record's
                // cell position, so its record only has to be in a visited cell for it to appear.
                int baseX = anchorX - cameraX;
                int baseY = anchorY - cameraY;
            
                if ( creatureState == 4 || creatureState == 5) 
                {
                    baseY += bobOffset;
                }
            
                // An odd blinkPhase hides the whole creature for that frame, except when stageMode
                // is 11.
                if ((blinkPhase & 1) == 1 && stageMode != 11) 
                {
                    return;
                }
            
                // States 1, 8 and 13 skip the back part. States 3, 6, 11 and 15 draw an inner
                // sprite (6 or 14) first and then use body set 3 or 13; other states use 2 or 12.
                // anchorOffsets holds x,y pairs per frame.
                if (creatureState != 1 && creatureState != 8 && creatureState != 13) 
                {
                    int bodyIdx;
                    if ( creatureState != 6 && creatureState != 11 && creatureState != 3 && creatureState != 15) 
                    {
                        bodyIdx = (facing == 0 ? 2 : 12);
                    }
                    else
                    {
                        int innerIdx = (facing == 0 ? 6 : 14);                            
                        int frame = (animPhase & 1);
                        entitySprites[innerIdx][frame].draw(g, baseX + anchorOffsets[innerIdx][2 * frame], baseY + anchorOffsets[innerIdx][2 * frame + 1]);
                        bodyIdx = (facing == 0 ? 3 : 13);
                    }
                    int frame = (animPhase & 1);
                    entitySprites[bodyIdx][frame].draw(g, baseX + anchorOffsets[bodyIdx][frame * 2], baseY + anchorOffsets[bodyIdx][frame * 2 + 1]);
                }

                if (creatureState == 10) 
                {
                    // While decayTimer is 1 or 2, the two frames of set 5 alternate. Otherwise the
                    // set 4 sprite is shown at the bonusTimer, arcY offset.
                    if (decayTimer > 0 && decayTimer < 3) 
                    {
                        int frame = (decayTimer & 1);
                        entitySprites[(5)][1 - frame].draw(g, baseX + bonusTimer, baseY + arcY);
                    } 
                    else 
                    {
                        entitySprites[4][0].draw(g, baseX + bonusTimer, baseY + arcY);
                    }
                }
                        
                // 위아래 흔들림
                int bobLeft = 0;
                if (creatureState == 4 || creatureState == 5) 
                {
                    // This is a triangle wave with period 20 and range -5 to 5. Example: animPhase
                    // 3 gives |3 - 10| - 5 = 2. The two limbs below use +bobLeft and -bobLeft, so
                    // they move opposite to each other.
                    bobLeft = Math.abs((animPhase % 20) - 10) - 5;
                } 
                            
                // State 9 moves the second limb by bonusTimer and state 16 moves the first. Facing
                // 0 mirrors the movement to the left.
                int iPathX = 0;
                if (creatureState == 9) 
                {
                    iPathX = bonusTimer;
                }
            
                int iPathY = 0;
                if (creatureState == 16) 
                {
                    iPathY = bonusTimer;
                }

                if (facing == 0) 
                {
                    iPathX = -iPathX;
                    iPathY = -iPathY;
                }
            
                int tP1 = (facing == 0 ? 9 : 10);
                // The first limb is drawn before the body, so the body covers it.
                int outCapture = anchorX + anchorOffsets[tP1][0] + bobLeft + iPathY;
                int outPathY = anchorY + anchorOffsets[tP1][1] + bobOffset;
                // In state 16 the moved limb also shifts vertically by a quarter of its horizontal
                // move: up when hasBonus is set, down otherwise.
                if (creatureState == 16) 
                {
                    outPathY += (hasBonus ? -Math.abs(iPathY / 4) : Math.abs(iPathY / 4));
                }
                entitySprites[tP1][0].draw(g, outCapture - cameraX, outPathY - cameraY);

                // 몸통
                int ctype = (facing == 0 ? 0 : 1);
                entitySprites[ctype][0].draw(g, baseX, baseY);

                tP1 = (facing == 0 ? 9 : 10);
                // The second limb is drawn after the body, with the opposite bob and its own path
                // offset, so it appears in front.
                outCapture = anchorX + anchorOffsets[tP1][0] - bobLeft + iPathX;
                outPathY = anchorY + anchorOffsets[tP1][1] + bobOffset;
                if (creatureState == 9) 
                {
                    outPathY += (hasBonus ? -Math.abs(iPathX / 4) : Math.abs(iPathX / 4));
                }
                entitySprites[tP1][0].draw(g, outCapture - cameraX, outPathY - cameraY);
            
                // State 1 adds sprite 7 or 8. The first pair of set 5 markers appears once
                // fallTimer passes 0, and a second pair at the other arrowOffsets after 30.
                if (creatureState == 1)
                {
                    tP1 = (facing == 0 ? 7 : 8);
                    entitySprites[tP1][0].draw(g, baseX + anchorOffsets[tP1][0], baseY + anchorOffsets[tP1][1]);
                    if (fallTimer > 0) 
                    {
                        entitySprites[(5)][0].draw(g, baseX + arrowOffsets[0], baseY + arrowOffsets[1]);
                        entitySprites[(5)][1].draw(g, baseX + arrowOffsets[2], baseY + arrowOffsets[3]);
                    }

                    if (fallTimer > 30) 
                    {
                        entitySprites[(5)][0].draw(g, baseX + arrowOffsets[4], baseY + arrowOffsets[5]);
                        entitySprites[(5)][1].draw(g, baseX + arrowOffsets[6], baseY + arrowOffsets[7]);
                    }
                }         
                if (creatureState == 3 ) 
                {
                    g.setClip(0, 0, 128, 128 );
                }
                break;
            }

            // 5 단위로 나눈 값으로 패널 표시
            case 84:
            {
                // animTable entry 2 divided by 5 picks the panel stage, so values 0 to 19 map to
                // colorIdx 0 to 3. Entry 4 moves the panel vertically.
                int iPptr = commands[entityPtr + 5] * 7;
                int colorIndex = animTable[iPptr + 2] / 5;
                drawPanel( g, offX, offY + (animTable[iPptr + 4] >> 7) , colorIndex  );                        
                return;
            }

            case 88:
                // The piece is clipped to a 32-pixel strip starting at the entity's top, and byte
                // 5 moves it down inside that strip. The clip is then reset to 128x128.
                g.setClip( 0 , offY, 128, 32) ;                
                effectSprites[0][0].draw(g, offX , offY + commands[entityPtr + 5]);
                g.setClip( 0 , 0, 128 , 128);
                return;

            default:
                break;
        }
    }
}
