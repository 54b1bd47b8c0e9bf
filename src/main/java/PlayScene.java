import javax.microedition.lcdui.Image;

/**
 * A boss scene whose behaviour depends on bossLevel (1, 2 and 4 each play differently, 3 ends at
 * once). Each state loads its own images on its first update, guarded by initialized.
 */
public final class PlayScene extends AnimatedSprite
{

    PlayerSprite[] crabs;
    private FrameSet crabFrames;
    int crabCount;
    private long crabSpawnTimer = 0;
    private long[] crabTurnTimer;
    private int crabTurnX = 0;
    private boolean[] crabLatched, crabActive;
    private long[] crabTimer;
    private int[] crabAnchorX, crabAnchorY, crabShakes;
    private byte[] crabLives;
    private boolean volleyMode = false;
    private long volleyTimer = 0;
    private int volleyCount = 0;
    AnimatedSprite openingDrop, hurtingDrop;
    private long openingDropTimer = 0, hurtingDropTimer = 0;
    private boolean openingDropActive = false, hurtingDropActive = false;
    boolean shielded = true;
    private long waitTimer = 0;
    ImageSprite[] playerShots;
    int playerShotCount;
    private int fishIndex;
    /**
     * Eleven slots, but initFish fills only indices 0 to 9. fishIndex is reset to 0 in the same
     * update it reaches 10, so slot 10 is never read.
     */
    ImageSprite[] fishPool = new ImageSprite[11];
    int fishCount;
    private BrainkersCanvas canvas;
    AnimatedSprite player;
    private byte bossLevel, life;

    private boolean finished = false;
    private long stateTime = 0, fishTimer = 0;
    private boolean offscreen = false;

 
    private Image fishSheet;
    private FrameSet fishImage;
    private boolean initialized = false;
    private int lastX = 0;

    public PlayScene(Image img, int w, int h, byte seq, BrainkersCanvas canvas, int delay)
    {
        // Starts horizontally centred at x 120 on a 240-wide field, 53 pixels above the top edge.
        super(img, 120, -53, 0);
        
        bossLevel = 1;
        stateTime = 0;
        finished = false;
        this.canvas = canvas;
        
    }

    final boolean isFinished()
    {
        return finished;
    }

    final void update(long timeDelta)
    {
        // stateTime is never reset in state 1, so after the first second the chase below runs on
        // every update.
        stateTime += timeDelta;
        switch (bossLevel)
        {
            case 1:
            {
                if (!initialized) //enemy crab paired with fish projectiles
                {
                    fishSheet = BrainkersCanvas.loadImage("/ppgan.png");
                    // Frames are cut as squares whose side is the image height.
                    fishImage = new FrameSet(fishSheet, fishSheet.getHeight(), fishSheet.getHeight());
                    initFish();

                    shielded = false;

                    initialized = true;
                    life = 20;
                }
                if(!finished)
                {
                    //different y speed for movement randomizations (looks more alive)
                    moveBySpeed(RandomUtil.randomInRange(0, 2), RandomUtil.randomInRange(0, 2), timeDelta);

                    if(stateTime >= 1000)
                    {
                        if(!offscreen) moveTo(player.posX, posY + RandomUtil.randomInRange(-10, 10), 12, timeDelta);
                    }

                    // The bounds are 0 to 240 minus size across, and playBottom to 160 down. Once
                    // outside them, the sprite is steered back towards (120, 40).
                    if (posX > 240 - size || posX < 0 || posY > 160 || posY < GameConfig.playBottom) 
                    {
                        offscreen = true; //so crab doesnt go offscreen
                        moving = false;
                    }
                    if (offscreen) moveTo(120, 40, 12, timeDelta); //heads back to center if offscreen

                    if (offscreen) //offscreen, crab reverts back in
                    {
                        // Only X is tested to leave offscreen mode. If Y is still outside the
                        // bounds, the next update sets offscreen again.
                        if(posX > 68 && posX < 137)
                        {
                            offscreen = false;
                            moving = false;
                        }
                    }
                    //basically, cooldown system
                    fishTimer += timeDelta;
                    if(fishTimer >= 500) //every 500ms
                    {
                        // Fish spawn a third of the way across the sprite and halfway down.
                        fishPool[fishIndex].setPosition(posX + (size / 3), posY + (size >> 1));
                        fishPool[fishIndex].looping = true;
                        fishPool[fishIndex].moving = false; //moving becomes false
                        fishPool[fishIndex].setState((byte)1, true); //only loops sequence 1 (the fish)
                        fishIndex++; //index goes up
                        // fishCount only grows to 10, so after the first wrap the loops below
                        // visit all ten slots and skip idle ones by their looping flag.
                        if(fishCount < 10) fishCount++;
                        else fishCount = 10; //max is 10 since 10 fish are created
                        fishTimer = 0; //resets timer
                    }
                    
                }
                //update fishes
                for(int i = 0; i < fishCount; i++) 
                {
                    if(fishPool[i].looping) //if a fish is active
                    {
                        fishPool[i].moveTo(player.posX + (player.size >> 1), player.posY, 30, timeDelta); //follows player
                    }
                    if(fishPool[i].looping & (fishPool[i].posY <= 0 || fishPool[i].posY >= 320)) //if fish is off screen completely
                    {
                        fishPool[i].looping = false; //fish stops looping
                    }
                    // This reset sits inside the loop and needs fishCount above 0. That always
                    // holds here, because a fish was spawned in the same update that pushed
                    // fishIndex to 10.
                    if(fishIndex == 10) fishIndex = 0; //resets fish index
                    
                }
                
                if(life <= 0)
                {
                    finished = true;
                    return;
                }
            }
            break;
            case 2:
            {
                if (!initialized)
                {
                    shielded = false;
                    
                    crabFrames = new FrameSet("/rybka.png");
                    fishImage = new FrameSet("/vbul.png");
                    lastX = posX;
                    initFish();

                    initialized = true;
                    life = 20;
                    setSequences(new int[][]{
                        {0, 1, 2}, //idle loop
                        {3, 4, 5}, //dead loop
                        {0, 0, 0},
                        {0, 0, 0},
                        {6, 7} //moving pose loop
                    });
                    
                    // Exactly five crab slots. crabCount ends at 5 because this block runs once
                    // per scene.
                    crabs = new PlayerSprite[5];
                    crabLives = new byte[5];
                    crabTimer = new long[5];
                    crabTurnTimer = new long[5];
                    crabSpawnTimer = 0;
                    crabLatched = new boolean[5];
                    crabActive = new boolean[5];
                    crabAnchorX = new int[5];
                    crabAnchorY = new int[5];
                    crabShakes = new int[5];
                    
                    for (int i = 0; i < crabs.length; i++)
                    {
                        crabs[i] = new PlayerSprite(crabFrames, 0, 0, (byte)0, 0);
                        crabs[i].looping = false;
                        crabCount++;
                        crabTurnTimer[i] = 0;
                        crabTimer[i] = 0;
                        // Crabs start hidden (looping false), and the spawn pass below sets their
                        // lives to 7 when they appear.
                        crabLives[i] = 3;
                        crabLatched[i] = false;
                        crabActive[i] = true;
                        crabs[i].setState((byte)1, true);
                        crabs[i].setSequences(new int[][]{
                                {0, 1},
                                {2, 3},
                                {0, 0, 0},
                                {0, 0, 0},
                                {4, 5}
                            });
                    }
                    
                }
                if(!finished)
                {
                    if(!volleyMode) //normal movement
                    {
                        volleyTimer += timeDelta;
                        // stateTime is added a second time here, on top of the top of update. In
                        // normal movement, the 300 ms pose checks below therefore pass after about
                        // 150 ms of real time.
                        stateTime += timeDelta;
                        if(!offscreen) moveTo(player.posX, posY + RandomUtil.randomInRange(-10, 10), 12, timeDelta);
                        if (posX > 240 - size || posX < 0 || posY > 160 || posY < GameConfig.playBottom) 
                        {
                            offscreen = true;
                            moving = false;
                        }
                        if(offscreen) moveTo(120, 40, 12, timeDelta);
                        if(offscreen && posX > 68 && posX < 137) 
                        {
                            offscreen = false;
                            moving = false;
                        }
                
                    }
                    
                    // Volley mode fires a fish every 500 ms and ends after 5 fish, about 2.5 s.
                    // Normal movement is skipped meanwhile.
                    if (volleyMode)
                    {
                        fishTimer += timeDelta;
                        if(fishTimer >= 500) //every 500ms
                        {
                            fishPool[fishIndex].setPosition(posX + (size / 3), posY + (size >> 1));
                            fishPool[fishIndex].looping = true;
                            fishPool[fishIndex].moving = false;
                            fishPool[fishIndex].setState((byte)1, true); //only loops sequence 1 (the fish)
                            fishIndex++; //index goes up
                            if(fishCount < 10) fishCount++;
                            else fishCount = 10;
                            fishTimer = 0;
                            volleyCount++;
                        }
                        if(volleyCount >= 5)
                        {
                            volleyMode = false;
                            volleyTimer = 0;
                            volleyCount = 0;
                        }
                    }
                    // This check runs after the volley block, so a volley that just ended has
                    // already zeroed volleyTimer. volleyTimer only grows outside volley mode.
                    if(volleyTimer >= 3000 && !volleyMode)
                    {
                        setState((byte) 14, true);
                        volleyMode = true;
                    }
                    // Pose follows the direction of travel since lastX. lastX is only updated when
                    // the 300 ms gate passes.
                    if(!volleyMode && posX - lastX >= 0)
                    {
                        if(stateTime >= 300)
                        {
                            setState((byte) 11, true);
                            lastX = posX;
                            stateTime = 0;
                        }
                    }
                    if(!volleyMode && posX - lastX < 0)
                    {
                        if(stateTime >= 300)
                        {
                            setState((byte) 10, true);
                            lastX = posX;
                            stateTime = 0;
                        }
                    }
                    
                }
                for(int i = 0; i < fishCount; i++)
                {
                    if(fishPool[i].looping) //if a fish is active
                    {
                        fishPool[i].moveTo(player.posX + (player.size >> 1), player.posY, 30, timeDelta); //follows player
                    }
                    if(fishPool[i].looping & (fishPool[i].posY <= 0 || fishPool[i].posY >= 320)) //if fish is off screen completely
                    {
                        fishPool[i].looping = false; //fish stops looping
                    }
                    if(fishIndex == 10) fishIndex = 0; //resets fish index
                }
                    
                //Crab Boss
                crabSpawnTimer += timeDelta;
                // Only crabs that are not looping respawn, and their lives reset to 7.
                // crabLatched and crabActive keep their values.
                if (crabSpawnTimer >= 5000) //every 5 seconds, respawn inactive crabs
                {
                    for (int i = 0; i < crabCount; i++) //loops for crabCount number of crabs to be spawned
                    {
                        if (!crabs[i].looping)
                        {
                            // With five crabs this gives x = 48 * (i + 1) - 24, that is 24, 72,
                            // 120, 168, 216.
                            crabs[i].setPosition((240 / crabCount) * (i + 1) - 24, 53); //all crabs in a spawn group have same y, but still some difference in x so they dont start overlapping
                            crabs[i].looping = true; //inits the selected crabs
                            crabs[i].moving = false; //moving becomes false
                            crabLives[i] = 7; //health
                        }
                    }
                    crabSpawnTimer = 0;
                }
                for (int i = 0; i < crabCount; i++)
                {
                    if (crabs[i].looping) //loops for all crabs
                    {
                        // On contact the crab latches onto the player. The player's position is
                        // saved as the anchor for counting shakes.
                        if (crabs[i].collidesWith(player) && !crabLatched[i] && crabActive[i]) //if the crab and player collide, and crab has not latched on yet, and crab is active
                        {
                            crabLatched[i] = true;
                            crabShakes[i] = 0;
                            crabTimer[i] = 0;
                            crabAnchorX[i] = player.posX;
                            crabAnchorY[i] = player.posY;
                        }
                        if (crabLatched[i] && crabActive[i])
                        {
                            crabTimer[i] += timeDelta; //timer starts
                            // Uses the scene's size, not the crab's. The division happens before
                            // the multiply, so a size below 10 gives every crab the same spot.
                            crabs[i].setPosition(player.posX + (size / 10 * i), player.posY + (size / 10 * i)); //crab follows the cursor, offset diagonally
                            crabs[i].setState((byte)14, true);
                            if (crabTimer[i] >= 1000) //timer resets every second
                            {
                                BrainkersCanvas.health = (short) (BrainkersCanvas.health - 5);
                                canvas.onHealthDepleted();
                                crabTimer[i] = 0;
                            }
                            // Any horizontal move counts. Vertically, only a move to a smaller
                            // posY counts. Each counted move re-anchors, so one long drag counts
                            // once per update.
                            if (Math.abs(crabAnchorX[i] - player.posX) >= 1 || crabAnchorY[i] - player.posY >= 1) //if shaking, the crab resists the attack
                            {
                                crabShakes[i]++;
                                crabAnchorX[i] = player.posX;
                                crabAnchorY[i] = player.posY;
                            }
                            // After 50 counted moves the crab lets go and goes inactive. The same
                            // crabTimer then measures the 1.5 s before it reactivates.
                            if (crabShakes[i] >= 50) //if resisted enough, crab has escaped
                            {
                                crabLatched[i] = false;
                                crabActive[i] = false; //inactive state
                                crabTimer[i] = 0; //reset timer
                                crabShakes[i] = 0;
                            }
                        }

                        if (!crabLatched[i]) //turning only while not latched
                        {
                            crabTurnTimer[i] += timeDelta;
                            if (crabTurnTimer[i] >= 100) //for every 100 ms, turn check
                            {
                                if (crabs[i].posX - crabTurnX >= 0)
                                {
                                    crabs[i].setState((byte)11, true); //animate turning
                                    crabTurnX = posX;
                                }
                                if (crabs[i].posX - crabTurnX < 0)
                                {
                                    crabs[i].setState((byte)10, true);
                                    crabTurnX = posX;
                                }
                                crabs[i].moving = false;
                                crabTurnTimer[i] = 0;
                            }
                        }
                        if (!crabActive[i]) //if inactive, reactivate after a delay
                        {
                            crabTimer[i] += timeDelta;
                            // crabTimer is not cleared on reactivation. It is zeroed again on the
                            // next latch.
                            if (crabTimer[i] >= 1500) //1.5 seconds
                            {
                                crabActive[i] = true;
                            }
                        }
                        if (crabActive[i]) //if active, crabs move around, colliding with cursor
                        {
                            // The target is re-rolled within 170 pixels of the player on every
                            // update, which makes the crab wander around the player.
                            crabs[i].moveTo(player.posX + GameUtils.randomInRange(-170, 170), player.posY + GameUtils.randomInRange(-170, 170), 12, timeDelta);
                        }
                        crabs[i].moveBySpeed(RandomUtil.randomInRange(0, 1), RandomUtil.randomInRange(0, 1), timeDelta);
                    }
                    
                }
                    // Any exception in the collision pass is caught and printed, so the death
                    // check and life check below still run. One example is playerShots being null
                    // while playerShotCount is positive.
                    try
                    {
                        for (int i = 0; i < playerShotCount; i++) //loop for max projectile count
                        {
                            for (int j = 0; j < crabCount; j++) //loop for max crab count
                            {
                                // A bullet stops looping on its first hit, so later crabs in this
                                // inner loop cannot be hit by it in the same update.
                                if (crabs[j].looping && playerShots[i].looping && crabs[j].collidesWith(playerShots[i])) //if both the crabs and the shots are looping (active), and they collide...
                                {
                                    crabLives[j]--; //crabs lose health if hit
                                    BrainkersCanvas.addExplosion(crabs[j].posX + (crabs[j].size >> 1), crabs[j].posY + (crabs[j].size >> 1)); //explosion at bullet hit
                                    playerShots[i].looping = false; //stops looping (deactivates the bullet)
                                }
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        System.out.println("Fish");
                    }
                    
               
                // Runs after the damage pass, so a crab killed this update stops looping at once
                // and becomes eligible for the next respawn.
                for (int i = 0; i < crabCount; i++)
                {
                    if (crabs[i].looping)
                    {
                        if (crabLives[i] <= 0) crabs[i].looping = false; //if killed, no longer looping
                    }
                }
                
                if(life <= 0)
                {
                    finished = true;
                    return;
                }
            }
            break;
            case 3:
            {
                // Returns directly, so no break is needed after this block.
                looping = false;
                finished = true;
                return;
            }
            case 4:
            {
                if(!initialized)
                {
                    fishImage = new FrameSet("/enemies/tvbul.png");
                    initFish();

                    openingDrop = new AnimatedSprite("/enemies/bp.png", 0, 0, 0);
                    openingDrop.looping = false;
                    openingDrop.setState((byte)1, true);
                    
                    hurtingDrop = new AnimatedSprite("/enemies/rp.png", 0, 0, 0);
                    hurtingDrop.looping = false;
                    hurtingDrop.setState((byte)1, true);
                    
                    initialized = true;
                    
                    setSequences(new int[][]{
                        {0, 1},
                        {0},
                        {0},
                        {0},
                        {3, 4, 5, 6, 7}
                    });
                    life = 10;
                    // Fish use a 350 ms interval and speed 45 in this state, faster than the 500
                    // ms and 30 of states 1 and 2.
                    setState((byte)10, true);

                }
                if(!finished)
                {
                    moveBySpeed(RandomUtil.randomInRange(0, 2), RandomUtil.randomInRange(0, 2), timeDelta);
                    
                    if(!offscreen) moveTo(player.posX, posY + RandomUtil.randomInRange(-10, 10), 12, timeDelta);

                    if (posX > 240 - size || posX < 0 || posY > 160 || posY < GameConfig.playBottom) 
                    {
                        offscreen = true;
                        moving = false;
                    }
                    if(offscreen) moveTo(120, 40, 12, timeDelta);
                    if(offscreen && posX > 68 && posX < 137) 
                    {
                        offscreen = false;
                        moving = false;
                    }               
                }
                           
                // Unlike the other states there is no return here, so the rest of this update
                // still runs after finishing.
                if(life <= 0) finished = true;
                
                // After contact with openingDrop, shielded stays false for 5000 ms before the pose is
                // set back.
                if(!shielded)
                {
                    waitTimer += timeDelta;
                    if(waitTimer >= 5000)
                    {
                        setState((byte)10, true);
                        shielded = true;
                        waitTimer = 0;
                    }
                }
                
                openingDropTimer += timeDelta;
                hurtingDropTimer += timeDelta;
                // Each drop's timer resets on spawn, on leaving past y 320, and on contact. That
                // gives at least 10 s between openingDrop appearances and 20 s between
                // hurtingDrop appearances.
                if(openingDropTimer >= 10000 && !openingDropActive)
                {
                    openingDrop.looping = true;
                    // The spawn x is random in 0 to 240 minus the drop's size, so it can be
                    // negative. The drop starts 10 pixels above the top.
                    openingDrop.setPosition(GameUtils.randomInRange(0, 240) - openingDrop.size, -10);
                    openingDropTimer = 0;
                    openingDropActive = true;
                }
                if(hurtingDropTimer >= 20000 && !hurtingDropActive)
                {
                    hurtingDrop.looping = true;
                    hurtingDrop.setPosition(GameUtils.randomInRange(0, 240) - hurtingDrop.size, -10);
                    hurtingDropTimer = 0;
                    hurtingDropActive = true;
                }
                if(openingDrop.posY > 320 && openingDrop.looping)
                {
                    openingDropActive = false;
                    openingDropTimer = 0;
                    openingDrop.looping = false;
                }
                if(hurtingDrop.posY > 320 && hurtingDrop.looping)
                {
                    hurtingDropActive = false;
                    hurtingDropTimer = 0;
                    hurtingDrop.looping = false;
                }
                if(openingDrop.looping)
                {
                    openingDrop.moveBySpeed(0, 15, timeDelta);
                    if(player.collidesWith(openingDrop))
                    {
                        openingDrop.looping = false;
                        openingDropActive = false;
                        openingDropTimer = 0;
                        shielded = false;
                        setState((byte)14, true);
                    }
                }
                
                if(hurtingDrop.looping)
                {
                    hurtingDrop.moveBySpeed(0, 30, timeDelta);
                    if(player.collidesWith(hurtingDrop))
                    {
                        hurtingDrop.looping = false;
                        hurtingDropTimer = 0;
                        hurtingDropActive = false;
                        // Life starts at 10 in this state, so one hurtingDrop contact takes it to -10.
                        // The life check above then ends the scene on the next update.
                        life -= 20;
                        BrainkersCanvas.addHitEffect(posX, posY + (size >> 1));
                    }
                }
                
                //fishes
                fishTimer += frameTime;
                if(fishTimer >= 350) //every 350ms
                {
                    fishPool[fishIndex].setPosition(posX + (size / 3), posY + (size >> 1));
                    fishPool[fishIndex].looping = true;
                    fishPool[fishIndex].moving = false;
                    fishPool[fishIndex].setState((byte)1, true); //only loops sequence 1 (the fish)
                    fishIndex++; //index goes up
                    if(fishCount < 10) fishCount++;
                    else fishCount = 10;
                    fishTimer = 0;
                }
                for(int i = 0; i < fishCount; i++)
                {
                    if(fishPool[i].looping) //if a fish is active
                    {
                        fishPool[i].moveTo(player.posX + (player.size >> 1), player.posY, 45, timeDelta); //follows player
                        
                    }
                    if(fishPool[i].looping & (fishPool[i].posY <= 0 || fishPool[i].posY >= 320)) //if fish is off screen completely
                    {
                        fishPool[i].looping = false; //fish stops looping
                    }
                    if(fishIndex == 10) fishIndex = 0; //resets fish index
                    
                }
                
                
                    
            }
            break;
        }
        
        
        
        
    }

    /**
     * Sets only the scene state. initialized is not cleared, so a new state's setup block runs
     * only if no earlier state has already set it.
     */
    final void setState(byte bossLevel)
    {
        this.bossLevel = bossLevel;
    }

    /**
     * Builds ten fish sprites from the current fishImage, so fishImage must be assigned first, as
     * each state does before calling this.
     */
    private void initFish()
    {
        for (int i = 0; i < 10; i++)
        {
            fishPool[i] = new ImageSprite(fishImage, 0, 0, (byte)0, 0);
            fishPool[i].looping = false;
        }
    }

    final void setLife(byte val)
    {
        life = val;
    }

    final byte getLife()
    {
        return life;
    }
}
