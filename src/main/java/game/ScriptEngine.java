package game;

public final class ScriptEngine extends Game {
   static String jumpTarget = "";

   static int scriptPos = 0;
   static float angleDelta = 0.0F;
   static float angleTarget = 0.0F;
   static float scratchValue = 0.0F;
   static boolean ifCondition = false;
   static boolean ifResult = false;
   static int intScratch = 0;
   static int auxCounter = 0;
   static int frameCounter = 0;
   static int lastCounter = 0;
   static int imageIndex = -1;
   static int defaultShader = 0;
   static int[] imageTable = new int[20];
   static String pendingText = "";
   static char currentChar = '\u0000';
   static char nextChar = '\u0000';
   static char nextNextChar = '\u0000';
   static Node currentSprite;
   static PlayerState current, other;
   private static float[] blendColor;
   static Node activeSprite;
   static Node rootSprite;
   static Node targetSprite;
   static boolean scriptDone = false;
   static int pendingSpawnSlot = -1;
   static boolean parseFailed = false;
   static Node lastSpawned;
   static Sprite currentEffect;
   // true while the last number read was an integer literal
   static boolean useDegrees = false;
   static boolean enabledFlag;
   static String script;
   static int[][] bitMasks;
   private static float[] valueBuffer;

   static {
      int[][] masks = new int[4][];
      int[] row0 = new int[8];
      row0[3] = 1;
      row0[7] = 1;
      masks[0] = row0;
      int[] row1 = new int[8];
      row1[1] = 1;
      row1[4] = 1;
      row1[6] = 1;
      masks[1] = row1;
      int[] row2 = new int[8];
      row2[2] = 1;
      row2[3] = 1;
      row2[6] = 1;
      row2[7] = 1;
      masks[2] = row2;
      int[] row3 = new int[8];
      row3[1] = 1;
      row3[2] = 1;
      row3[3] = 1;
      row3[5] = 1;
      row3[6] = 1;
      row3[7] = 1;
      masks[3] = row3;
      bitMasks = masks;
      valueBuffer = new float[16];
   }

   static final char runScript(PlayerState opponent, PlayerState owner, Node root, String code) {
      currentEffect = null;
      rootSprite = root;
      activeSprite = root;
      targetSprite = owner != null ? owner.actors[0] : root;
      currentSprite = activeSprite;
      activeSprite.scaleAll = activeSprite.zOrder;
      targetSprite.scaleAll = targetSprite.zOrder;
      script = code;

      while(true) {
         currentChar = script.charAt(scriptPos);

         while(currentChar == 32) {
            ++scriptPos;
            currentChar = script.charAt(scriptPos);
         }

         if(scriptPos < script.length() - 2) {
            nextChar = script.charAt(scriptPos + 1);
            nextNextChar = script.charAt(scriptPos + 2);
         }

         Node target;
         if(currentChar >= 97 && currentChar <= 122) {
            current = owner;
            other = opponent;
            currentSprite = owner.actors[0];
            target = rootSprite;
         } else {
            current = opponent;
            other = owner;
            currentSprite = rootSprite;
            target = owner == null?rootSprite:owner.actors[0];
         }

         targetSprite = target;
         if(currentChar != 73 && currentChar != 105 && currentChar != 62 && currentChar != 58) {
            currentSprite = null;
            activeSprite = null;
            targetSprite = null;
            return currentChar;
         }

         executeCommand(currentChar);
         currentChar = script.charAt(scriptPos);

         while(currentChar == 32) {
            ++scriptPos;
            currentChar = script.charAt(scriptPos);
         }
      }
   }

   private static float readVar(String name) {
      PlayerState player = current;
      Node sprite = currentSprite;
      int pos;
      if(name.charAt(0) == 95) {
         player = other;
         sprite = player.actors[0];
         pos = 1;
      } else {
         pos = 0;
      }

      // the four-character variable name is packed into one int
      int key = name.charAt(pos) | name.charAt(pos + 1) << 8 | name.charAt(pos + 2) << 16;
      pos += 3;
      float value;
      switch(name.charAt(pos) << 24 | key) {
      case 808464737:
         value = pulseSlow;
         break;
      case 808465761:
         value = pulseFast;
         break;
      case 812870754:
         value = (float)player.rotation;
         break;
      case 829189232:
         value = (float)players[0].stage;
         break;
      case 829452140:
         value = (float)player.slotA;
         break;
      case 829580403:
         blendColor = Game.player.colorTable[0];
         value = (float)players[0].baseShader;
         break;
      case 829582708:
         value = (float)player.slotH;
         break;
      case 829647970:
         value = (float)player.slotG;
         break;
      case 845966448:
         value = (float)players[1].stage;
         break;
      case 846229356:
         value = (float)player.slotB;
         break;
      case 846357619:
         blendColor = Game.player.colorTable[1];
         value = (float)players[1].baseShader;
         break;
      case 846359924:
         value = (float)player.slotI;
         break;
      case 863006572:
         value = (float)player.slotC;
         break;
      case 879783788:
         value = (float)player.slotD;
         break;
      case 896561004:
         value = (float)player.slotE;
         break;
      case 1684889955:
         value = (float)Game.player.cameraValue;
         break;
      case 1684955506:
         value = GameLoader.nextRandom();
         break;
      case 1735287158:
         value = (float)GameLoader.randomRange(50, 80);
         if(sprite.velocityX != 0.0F) {
            value = (float)(Math.atan2((double)sprite.velocityY, (double)(-sprite.velocityX)) * 180.0D / 3.141592025756836D);
         }

         if(sprite.scaleAll < 0.0F) {
            value = -value;
         }
         break;
      case 1835102323:
         value = player.faceDirection;
         break;
      case 1869572980:
         value = (float)Game.player.volume;
         break;
      default:
         value = 0.0F;
      }

      return value;
   }

   private static float writeVar(String name, float value) {
      boolean enabled = true;
      PlayerState player = current;
      int pos;
      if(name.charAt(0) == 95) {
         player = other;
         pos = 1;
      } else {
         pos = 0;
      }

      int key = name.charAt(pos) | name.charAt(pos + 1) << 8 | name.charAt(pos + 2) << 16;
      pos += 3;
      switch(name.charAt(pos) << 24 | key) {
      case 812870754:
         player.rotation = (int)value;
         break;
      case 829452140:
         player.slotA = (int)value;
         break;
      case 829582708:
         player.slotH = (int)value;
         break;
      case 846359924:
         player.slotI = (int)value;
         break;
      case 829647970:
         player.slotG = (int)value;
         break;
      case 846229356:
         player.slotB = (int)value;
         break;
      case 863006572:
         player.slotC = (int)value;
         break;
      case 879783788:
         player.slotD = (int)value;
         break;
      case 896561004:
         player.slotE = (int)value;
         break;
      case 1684107116:
         enabledFlag = value == 0.0F?false:enabled;
         break;
      case 1835102323:
         player.faceDirection = (int)value;
      }

      return 0.0F;
   }

   private static final int indexOfLabel(String label, Node sprite) {
      String[] scripts = sprite.parent.clipRect.values;

      for(int i = 0; i < scripts.length; ++i) {
         String text = scripts[i];
         jumpTarget = text;
         int index = text.indexOf(label, 0);
         if(index >= 0) {
            return label.length() + index;
         }
      }

      return -1;
   }

   private static SpriteItem createRenderJob(Node sprite, ParticlePool pool, int frame, float offsetX, float offsetY, int shader, float[] color) {
      SpriteItem item = pool.nextItem();
      item.posX = sprite.posX;
      item.posY = sprite.posY;
      item.direction = sprite.scaleAll;
      item.frameNo = frame;
      item.offsetX = offsetX;
      item.offsetY = offsetY;
      item.rotation = sprite.rotation;
      item.scaleX = sprite.scaleX;
      item.scaleY = sprite.scaleY;
      item.pivotX = sprite.posX + sprite.pivotX;
      item.pivotY = sprite.posY - sprite.pivotY;
      item.quad.color[0] = color[0];
      item.quad.color[1] = color[1];
      item.quad.color[2] = color[2];
      item.quad.color[3] = color[3];
      item.quad.category = shader;
      item.quad.rank = sprite.mouseLayer;
      item.bank = sprite.parent;
      return item;
   }

   private static SpriteItem createSpriteJob(Node sprite, ParticlePool pool, int shader, float[] color) {
      SpriteItem item = pool.nextItem();
      item.posX = sprite.posX;
      item.posY = sprite.posY;
      item.direction = sprite.scaleAll;
      item.frameNo = sprite.animIndex;
      item.offsetX = sprite.offsetX;
      item.offsetY = sprite.offsetY;
      item.rotation = sprite.rotation;
      item.scaleX = sprite.scaleX;
      item.scaleY = sprite.scaleY;
      item.pivotX = sprite.posX + sprite.pivotX;
      item.pivotY = sprite.posY - sprite.pivotY;
      item.quad.color[0] = color[0];
      item.quad.color[1] = color[1];
      item.quad.color[2] = color[2];
      item.quad.color[3] = color[3];
      item.quad.category = shader;
      item.quad.rank = sprite.mouseLayer;
      item.bank = sprite.parent;
      return item;
   }

   private static Node spawnSprite(PlayerState player, float x, float y, String label, int type, int slot) {
      Node source = player.actors[0];
      if(slot < 0 || slot >= 10) {
         slot = 1;

         while(slot < 10 && player.actors[slot].text != null) {
            ++slot;
         }

         if(slot >= 10) {
            slot = 1;
         }
      }

      Node sprite = player.actors[slot];
      lastSpawned = sprite;
      Arena.initAttack(player, slot, x, y, source.zOrder);
      if(label.equals("")) {
         sprite.text = source.parent.clipRect.values[type + 42];
         sprite.animCount = 0;
         sprite.frameIndex = type;
      } else {
         sprite.text = label;
         sprite.animCount = type;
         sprite.frameIndex = 255;
      }

      sprite.animFrame = sprite.animCount;
      Stats stats = sprite.transform;
      stats.speedX = 0.0F;
      stats.speedY = 0.0F;
      stats.accel = 0.0F;
      stats.friction = 0.0F;
      stats.hp = 0;
      stats.maxHp = 0;
      stats.attackPower = 0;
      stats.defense = 0;
      stats.level = 0;
      stats.cooldown = -1;
      stats.owner = null;
      stats.turnRate = 0.0F;
      stats.jumpPower = 0.0F;
      stats.frameCount = 0;
      stats.isGrounded = false;
      stats.isFlying = false;
      stats.isDying = false;
      sprite.transform.turnRate = source.transform.turnRate;
      sprite.transform.speedX = source.transform.speedX;
      sprite.transform.speedY = source.transform.speedY;
      sprite.finisherLevel = player.powerLevel;
      sprite.animLoops = player.hurtTimer;
      sprite.hittable = 2;
      sprite.mouseLayer = source.mouseLayer;
      sprite.hitsDone = 0;
      sprite.fontSize = -1;
      sprite.icon = "";
      copyFloats(sprite.colorRgba, source.colorRgba);
      return sprite;
   }

   static final String readToken() {
      int start = scriptPos;
      int length = script.length();
      char ch = script.charAt(start);

      int end;
      for(end = start; ch >= 65 && ch <= 90 || ch >= 97 && ch <= 122 || isOperatorChar(ch); ch = script.charAt(end)) {
         ++end;
         if(isOperatorChar(ch) || end >= length) {
            break;
         }
      }

      String word;
      if(end >= start) {
         word = script.substring(start, end);
         scriptPos = end;
      } else {
         word = null;
      }

      return word;
   }

   static final String readIdentifier(int offset) {
      int start = scriptPos + offset;
      scriptPos = start;
      int length = script.length();
      char ch = script.charAt(start);

      int end;
      for(end = start; (ch >= 65 && ch <= 90 || ch >= 97 && ch <= 122 || ch >= 48 && ch <= 57 || ch == 95) && ++end < length; ch = script.charAt(end)) {
      }

      String word;
      if(end >= start) {
         word = script.substring(start, end);
         scriptPos = end;
      } else {
         scriptPos -= offset;
         word = null;
      }

      return word;
   }

   private static void logError(char command) {
      StringBuffer buffer = new StringBuffer();
      buffer.append(current == null?"script":current.name).append(" \'").append(command).append("\' F:");
      buffer.append(current == null?-1:current.mapWidth);
      buffer.append(script.substring(scriptPos));
      GameLoader.showMessage(buffer.toString());
   }

   static final void runEffect(Sprite effect) {
      currentEffect = effect;
      activeSprite = effect;
      currentSprite = effect;
      activeSprite.scaleAll = activeSprite.zOrder;
      scriptPos = activeSprite.animCount;
      current = players[0];
      other = players[1];
      targetSprite = null;
      script = activeSprite.text;
      scriptDone = false;

      while(!scriptDone) {
         currentChar = script.charAt(scriptPos);
         if(currentChar >= 97 && currentChar <= 122) {
            current = players[1];
            other = players[0];
         } else {
            current = players[0];
            other = players[1];
         }

         if(currentChar == 32 || currentChar == 95) {
            ++scriptPos;
            continue;
         }

         if(currentChar == 81) {
            ++scriptPos;
            break;
         }

         if(scriptPos + 2 >= script.length()) {
            effect.text = null;
            effect.state = -1;
            break;
         }

         nextChar = script.charAt(scriptPos + 1);
         nextNextChar = script.charAt(scriptPos + 2);
         executeCommand(currentChar);
      }

      activeSprite.animCount = scriptPos;
      currentSprite = null;
      activeSprite = null;
      currentEffect = null;
   }

   static final void runSprite(Node root) {
      currentEffect = null;
      rootSprite = root;
      activeSprite = root;
      targetSprite = rightFighter == null?root:rightFighter.actors[0];
      currentSprite = activeSprite;
      activeSprite.scaleAll = activeSprite.zOrder;
      targetSprite.scaleAll = targetSprite.zOrder;
      scriptPos = activeSprite.animCount;
      script = activeSprite.text;
      scriptDone = false;

      // guards against scripts that never reach their end marker
      int budget = 1000;
      while(!scriptDone && budget > 0) {
         if(scriptPos < 0 || scriptPos >= script.length()) {
            GameLoader.showMessage("ptr overflow in: " + (current == null?"null":current.name) + " at " + scriptPos + "\r\n" + script);
            scriptPos = 0;
            break;
         }

         currentChar = script.charAt(scriptPos);
         if(currentChar == 32 || currentChar == 95) {
            ++scriptPos;
            continue;
         }

         if(currentChar != 81) {
            nextChar = script.charAt(scriptPos + 1);
            nextNextChar = script.charAt(scriptPos + 2);
            Node target;
            if(currentChar >= 97 && currentChar <= 122) {
               current = rightFighter;
               other = leftFighter;
               currentSprite = rightFighter == null?rootSprite:rightFighter.actors[0];
               target = rootSprite;
            } else {
               current = leftFighter;
               other = rightFighter;
               currentSprite = rootSprite;
               target = rightFighter == null?rootSprite:rightFighter.actors[0];
            }

            targetSprite = target;
            executeCommand(currentChar);
            --budget;
            continue;
         }

         ++scriptPos;
         if(leftFighter != null && currentSprite.textureIndex == 0) {
            ++leftFighter.frameCount;
         }

         if(current != null) {
            checkBounce(activeSprite);
         }

         if(activeSprite.pendingFreeze > 0.0F) {
            activeSprite.width = activeSprite.pendingFreeze;
            activeSprite.pendingFreeze = 0.0F;
         }
         break;
      }

      if(budget <= 0) {
         GameLoader.showMessage("Script Too Complex:" + root.nodeName + " at " + scriptPos + "\r\n" + script);
         scriptPos = 0;
      }

      activeSprite.animCount = scriptPos;
      currentSprite = null;
      activeSprite = null;
      targetSprite = null;
   }

   private static boolean spawnHitSpark(int kind, Node sprite, int direction) {
      boolean spawned = true;
      switch(kind) {
      case 4:
         spawnObject(sprite.posX, 182.0F, 4, direction);
         break;
      case 5:
         spawnObject(sprite.posX, 182.0F, 5, direction);
         break;
      case 8:
         spawnObject(sprite.posX, 182.0F, 8, sprite.zOrder);
         break;
      case 9:
         spawnObject(sprite.posX + (float)(GameLoader.randomRange(-4, 4) * 8), 182.0F, 9, sprite.zOrder);
         break;
      default:
         spawned = false;
      }

      return spawned;
   }

   // runs one script command; paths that return skip the shared pointer advance at the end
   private static void executeCommand(char command) {
      switch(Character.toUpperCase(command)) {
      case '#': {
         if(nextChar == 35) {
            current.actionTimer = 0.0F;
            current.performAction((int)readNumber(2), 1);
            return;
         }

         if(nextChar == 94) {
            other.actionTimer = 0.0F;
            other.performAction((int)readNumber(2), 1);
            return;
         }

         int sound = (int)readNumber(1);
         GameLoader.setCurrentIndex(sound);
         if(sound == 19) {
            spawnObject(currentSprite.posX + (float)GameLoader.randomRange(-1, 1) * 4.0F, 182.0F, 9, currentSprite.zOrder);
            return;
         }

         if(sound != 3 && sound != 0 && sound != 1 && sound != 2) {
            return;
         }

         PlayerState target = current.bombs < 0?current:other;
         target.performAction(3, GameLoader.randomRange(1, 3));
         return;
      }
      case '%': {
         String name = readIdentifier(1);
         nextChar = script.charAt(scriptPos);
         if(nextChar == 43) {
            scratchValue = readVar(name) + readNumber(1);
         } else {
            scratchValue = readNumber(1);
         }

         writeVar(name, scratchValue);
         return;
      }
      case '(':
         ++scriptPos;
         if(activeSprite.sortKey >= activeSprite.anchorIds.length) {
            logError(currentChar);
            return;
         }

         activeSprite.anchorIds[activeSprite.sortKey++] = scriptPos;
         return;
      case ')': {
         int depth = activeSprite.sortKey - 1;
         boolean timed = script.charAt(scriptPos - 1) == 81 && currentEffect == null;
         scratchValue = readNumber(1);
         if(depth >= 0 && !parseFailed) {
            if(activeSprite.anchorWeights[depth] < 0.0F) {
               if(scratchValue < 0.0F) {
                  scratchValue = activeSprite.matrix[(int)(-scratchValue)];
               }

               activeSprite.anchorWeights[depth] = scratchValue;
            }

            activeSprite.anchorWeights[depth] -= timed?timeScale:1.0F;
            if(activeSprite.anchorWeights[depth] <= 0.0F) {
               activeSprite.anchorWeights[depth] = -1.0F;
               activeSprite.sortKey = depth;
               return;
            }

            scriptPos = activeSprite.anchorIds[depth];
            return;
         }

         logError(currentChar);
         break;
      }
      case '.': {
         if(currentEffect != null) {
            currentEffect.state = nextChar == 46?-1:0;
            ++scriptPos;
            if(nextNextChar == 44) {
               currentEffect.text = null;
            }

            scriptDone = true;
            return;
         }

         if(nextChar == 44) {
            pendingSpawnSlot = (int)readNumber(2);
            return;
         }

         if(nextChar == 33) {
            String name = readIdentifier(2);

            for(int i = 0; i < spriteSlots.length; ++i) {
               Node slot = spriteSlots[i];
               if(slot != null && slot.hint != null && slot.hint.equals(name)) {
                  slot.text = null;
                  return;
               }
            }

            return;
         }

         if(nextChar == 46) {
            if(nextNextChar == 46) {
               for(int i = 1; i < 10; ++i) {
                  current.actors[i].text = null;
               }

               scriptPos += 3;
               return;
            }

            int slot = (int)readNumber(2);
            current.actors[slot].text = null;
            if(current.actors[slot] == activeSprite) {
               scriptDone = true;
            }

            return;
         }

         currentSprite.text = null;
         ++scriptPos;
         if(activeSprite == currentSprite) {
            scriptDone = true;
         }

         if(current == null && currentSprite.textureIndex == Game.player.activeLayer) {
            Game.player.activeLayer = -1;
         }

         return;
      }
      case ':':
         while(command != 32) {
            ++scriptPos;
            command = script.charAt(scriptPos);
         }

         return;
      case '>': {
         if(nextChar != 62 && nextChar != 33) {
            if(nextChar == 126 && nextNextChar == 126) {
               activeSprite.text = current.dialogText;
               script = current.dialogText;
               scriptPos = current.dialogIndex;
               return;
            }

            ++scriptPos;
            return;
         }

         if(nextNextChar == 62) {
            scriptPos = resolveLabel(readIdentifier(3));
            activeSprite.text = jumpTarget;
            script = jumpTarget;
            return;
         }

         String label = readIdentifier(nextNextChar == 33?3:2);
         int index = script.indexOf(":" + label + " ");
         scriptPos = label.length() + index + 1;
         if(nextChar == 33) {
            activeSprite.anchorWeights[--activeSprite.sortKey] = -1.0F;
         }

         if(nextNextChar == 33) {
            activeSprite.anchorWeights[--activeSprite.sortKey] = -1.0F;
         }

         return;
      }
      case 'A':
         scratchValue = readNumber(1);
         if(current != null && (current.killCount > 0 || current.animAccent == 1) && currentSprite == current.actors[0] && (current.animSpeed == 1 || current.animSpeed == 69)) {
            scratchValue *= 1.4F + (float)current.killCount * 0.2F;
         }

         currentSprite.posX += scratchValue * (float)currentSprite.zOrder * timeScale;
         return;
      case 'B':
         if(script.substring(scriptPos + 1, scriptPos + 9).equals("lockmode")) {
            intScratch = (int)readNumber(10);
            current.mode = intScratch;
            if(intScratch == 0) {
               current.rotation = 0;
               current.slotG = 0;
               if(current.stats.attackPower == 2) {
                  current.stats.owner.transform.attackPower = 0;
                  current.stats.owner.transform.maxHp = 0;
                  current.stats.attackPower = 0;
                  return;
               }
            }

            return;
         }

         readIdentifier(0);
         return;
      case 'C': {
         if(script.substring(scriptPos + 1, scriptPos + 6).equals("ancel")) {
            current.scoreValue = (int)readNumber(7);
            return;
         }

         if(script.substring(scriptPos + 1, scriptPos + 4).equals("lip")) {
            currentSprite.hittable = (int)readNumber(5);
            return;
         }

         if(script.substring(scriptPos + 1, scriptPos + 6).equals("amera")) {
            int mode = (int)(scratchValue = readNumber(7));
            if(!useDegrees && scratchValue != 0.0F) {
               Game.player.cameraMode = 3;
               Game.player.cameraValue = scratchValue;
               return;
            }

            if(Game.player.cameraMode >= 3 && mode != 0) {
               return;
            }

            Game.player.focusIndex = current == null?0:current.mapWidth;
            if(mode > 0 && mode < 3 && current.mapWidth == 1) {
               Game.player.cameraMode = 3 - mode;
               return;
            }

            Game.player.cameraMode = mode;
            return;
         }

         if(script.substring(scriptPos + 1, scriptPos + 8).equals("anBeHit")) {
            String label = readIdentifier(9);
            if(label.equals("0")) {
               currentSprite.fontSize = -1;
               currentSprite.icon = "";
            } else {
               currentSprite.fontSize = resolveLabel(label);
               currentSprite.icon = jumpTarget;
            }

            ++scriptPos;
            return;
         }

         if(script.substring(scriptPos + 1, scriptPos + 8).equals("antBeKO")) {
            current.isInvincible = readNumber(9) > 0.0F;
            if(!current.isInvincible && current.fadeAlpha < 0.0F) {
               current.fadeAlpha = 0.0F;
            }

            return;
         }

         if(script.substring(scriptPos + 1, scriptPos + 4).equals("oll")) {
            int requested = (int)readNumber(5);
            SpriteFrame frame = currentSprite.parent.frames[currentSprite.animIndex];
            int count;
            int base;
            if(frame.kind == 0) {
               count = frame.id;
               base = frame.colorR;
            } else {
               count = frame.kind;
               base = frame.colorG;
            }

            int pick;
            if(requested < 0) {
               if(count > 1) {
                  --count;
                  pick = GameLoader.randomRange(0, count);
               } else {
                  pick = 0;
               }
            } else {
               --count;
               pick = Math.min(requested, count);
            }

            if(pick >= 0 && base >= 0) {
               ShortRect box = ShortRect.fromArray(currentSprite.parent.vertexIndices, base + pick * 4);
               activeSprite.matrix[0] = (float)pick;
               activeSprite.matrix[1] = (float)GameLoader.randomRange(box.minX, box.minX + box.maxX) + frame.scaleX;
               activeSprite.matrix[2] = (float)(-GameLoader.randomRange(box.minY, box.maxY + box.minY)) + frame.scaleY;
            }

            ++scriptPos;
            return;
         }

         if(script.substring(scriptPos, scriptPos + 4).equals("Call")) {
            int target = resolveLabel(readIdentifier(5));
            int register = 1;
            if(script.charAt(scriptPos + 1) != 41) {
               while(script.charAt(scriptPos) != 41) {
                  scratchValue = readNumber(1);
                  if(!parseFailed) {
                     currentSprite.matrix[register] = scratchValue;
                     ++register;
                     continue;
                  }

                  ++scriptPos;
               }
            }

            activeSprite.tooltip = script;
            activeSprite.minWidth = scriptPos + 2;
            activeSprite.text = jumpTarget;
            script = jumpTarget;
            scriptPos = target;
            return;
         }

         readIdentifier(0);
         return;
      }
      case 'D': {
         int action = (int)readNumber(1);
         String label = "";
         if(parseFailed) {
            label = readIdentifier(1);
            action = indexOfString(label, stateNames, stateNames.length);
         }

         if(action == -1) {
            if(current.animSpeed != 8 && current.level < 3 || currentChar == 68) {
               Arena.changeAction(current, 64, true);
               current.dialogIndex = resolveLabel(label);
               current.dialogText = jumpTarget;
               current.profileName = label;
            }
         } else if(current.animSpeed != 8 && current.animSpeed != 10 && current.animSpeed != 65 && current.level < 3 || currentChar == 68) {
            if(action == 2) {
               currentSprite.matrix[5] = 0.0F;
            }

            int trail = current.bombs > 0 && (action == 0 || action == 2)?5:0;
            Arena.changeAction(current, action, true);
            current.animTrail = trail;
         }

         if(currentChar == 68 && activeSprite == current.actors[0]) {
            scriptPos = activeSprite.animCount;
            scriptDone = true;
         }

         return;
      }
      case 'E':
         if(script.substring(scriptPos, scriptPos + 4).equals("else")) {
            scriptPos += 5;
            if(ifCondition == ifResult) {
               while(script.charAt(scriptPos) != 32) {
                  ++scriptPos;
               }

               break;
            }

            return;
         }

         if(nextChar == 110) {
            scratchValue = -readNumber(2);
            if(other.frameLimit > 1 && scratchValue > 0.0F) {
               scratchValue *= 1.0F / (float)other.frameLimit;
            }

            Arena.applyHit(other, current, targetSprite, scratchValue, 0);
            if(scratchValue > 0.0F) {
               current.stats.copyFromActor(targetSprite);
            }

            return;
         }

         if(nextChar == 112) {
            if(nextNextChar == 112) {
               int kind = (int)readNumber(3);
               if(kind == 0) {
                  Arena.adjustEnergy(current, -current.velocityX);
                  return;
               }

               if(kind == 1) {
                  Arena.adjustEnergy(current, -current.velocityY);
                  return;
               }

               if(kind == 2) {
                  Arena.adjustEnergy(current, -current.posX);
                  current.posX = 0.0F;
               }

               return;
            }

            if(nextNextChar == 115) {
               scratchValue = readNumber(3);
               if((current.hairStyle & 121861) != 0 && (current.hairStyle & 2052) == 0) {
                  current.powerGain += scratchValue;
               }

               return;
            }

            scratchValue = readNumber(2);
            Arena.adjustEnergy(current, scratchValue);
         }

         return;
      case 'F': {
         if(script.substring(scriptPos, scriptPos + 6).equals("FadeSc")) {
            Sprite.resetSprite(5, (float[])null);
            Sprite fade = Sprite.sprites[5];
            float duration = readNumber(7);
            float amount = readNumber(1);
            GameLoader.parseHexColor(fade.colorRgba, readIdentifier(1));
            fade.matrix[1] = readNumber(1);
            fade.matrix[2] = amount / duration;
            fade.matrix[3] = duration * (readNumber(1) - fade.matrix[1]) / amount;
            if(fade.matrix[3] < 0.0F) {
               fade.matrix[3] = -fade.matrix[3];
               fade.matrix[2] = -Math.abs(fade.matrix[2]);
            }

            Sprite.reuseSprite(5, fade.matrix[2] > 0.0F?"SetAlpha(#1) (T1+#2 SetAlpha(#1) Q)-3 :L1 Q >>L1 ...":"SetAlpha(#1) (T1+#2 SetAlpha(#1) Q)-3 ...");
         } else if(script.substring(scriptPos + 1, scriptPos + 6).equals("lash(")) {
            float strength = readNumber(6);
            if(strength <= 0.0F) {
               current.flashTimer = 0;
            } else {
               current.flashStrength = strength * 100.0F;
               current.flashDuration = readNumber(1);
               GameLoader.parseHexColor(current.flashColor, readIdentifier(1));
               current.flashStart = (int)readNumber(1) / 16;
               current.flashEnd = current.flashStart + (int)readNumber(1) / 16;
               current.flashTimer = 2;
            }
         } else if(script.substring(scriptPos + 1, scriptPos + 5).equals("ade(")) {
            float duration = readNumber(5);
            if(duration <= 0.0F) {
               current.flashTimer = 0;
            } else {
               float amount = readNumber(1);
               GameLoader.parseHexColor(current.flashColor, readIdentifier(1));
               current.fadeStart = readNumber(1);
               current.fadeEnd = readNumber(1);
               current.flashStrength = amount / duration;
               current.flashTimer = 1;
               current.flashColor[3] = current.fadeStart;
               if(current.fadeStart > current.fadeEnd) {
                  current.flashStrength = -current.flashStrength;
               }

               current.flashStart = (int)readNumber(1) / 16;
               current.flashEnd = current.flashStart + (int)readNumber(1) / 16;
            }
         } else if(script.substring(scriptPos, scriptPos + 8).equals("FlashPow")) {
            current.powerLevel = (int)readNumber(9);
            if(current.powerLevel > 0) {
               activeSprite.finisherLevel = current.powerLevel;
               if(activeSprite.finisherLevel < 3) {
                  scratchValue = 0.0F;
                  current.energyMax = 15;
               } else if(activeSprite.finisherLevel < 5) {
                  scratchValue = 1.0F;
                  current.energyMax = 20;
               } else {
                  scratchValue = 2.0F;
                  current.energyMax = 20;
               }

               if(scratchValue == 0.0F) {
                  Layout.spawnPopup(getText("BLUE Power"), current.mapWidth == 1, 1);
                  Arena.playStatusFlash(current, 0);
               } else if(scratchValue == 1.0F) {
                  Layout.spawnPopup(getText("RED Power"), current.mapWidth == 1, 2);
                  Arena.playStatusFlash(current, 1);
               } else {
                  int level;
                  if(Game.player.ultimate == 0) {
                     level = (int)(3.0F * current.posX / current.gravity) + 1;
                  } else {
                     level = Game.player.ultimate;
                  }

                  if(current.isJumping) {
                     level = 0;
                  }

                  if(other.animAccent == 2) {
                     level -= 2;
                     level = Math.max(0, level);
                  }

                  currentSprite.matrix[5] = (float)(5 - level);
                  if(level == 4) {
                     Layout.spawnPopup(getText("ULTIMATE"), current.mapWidth == 1, 3);
                  } else {
                     Layout.spawnPopup(getText(String.format(localize("Lvl%d ULTIMATE"), Integer.valueOf(level))), current.mapWidth == 1, 3);
                  }

                  Arena.playStatusFlash(current, 2);
                  if(current.killCount <= 1) {
                     current.isJumping = true;
                     current.isFacingLeft = Game.player.powerBars == 0;
                  }
               }

               GameLoader.setCurrentIndex(14);
            }
         } else if(script.substring(scriptPos + 1, scriptPos + 3).equals("x(")) {
            int index = (int)readNumber(3);
            int effect = index < 0?-index:tagIds[index];
            spawnObject(currentSprite.posX + currentSprite.offsetX * currentSprite.scaleAll, 192.0F - currentSprite.posY - currentSprite.offsetY, effect, (int)currentSprite.scaleAll);
            ++scriptPos;
         } else {
            int bit = 1 << (int)readNumber(1);
            if(!parseFailed) {
               if(script.charAt(scriptPos) == 33) {
                  currentSprite.blendMode = ~bit & currentSprite.blendMode;
                  ++scriptPos;
               } else {
                  currentSprite.blendMode = bit | currentSprite.blendMode;
               }
            }
         }

         ++scriptPos;
         return;
      }
      case 'H':
         if(nextChar == 83) {
            currentSprite.transform.accel = readNumber(2);
            return;
         }

         if(nextChar == 80) {
            currentSprite.transform.hp = (int)readNumber(2);
            return;
         }

         if(nextChar == 77) {
            currentSprite.transform.friction = (int)readNumber(2);
            return;
         }

         if(nextChar == 70) {
            currentSprite.transform.frameCount = (int)readNumber(2);
            return;
         }

         if(nextChar == 82) {
            current.hitRange = -2;
            scriptPos += 2;
            return;
         }

         if(nextChar == 114) {
            current.hitRange = -1;
            scriptPos += 2;
            return;
         }

         if(nextChar == 84) {
            currentSprite.transform.attackPower = (int)readNumber(2);
            return;
         }

         if(nextChar == 66) {
            currentSprite.transform.isFlying = readNumber(2) == 0.0F;
            return;
         }

         if(nextChar == 87) {
            current.moveSpeed += readNumber(2);
            return;
         }

         if(nextChar == 71) {
            currentSprite.transform.isDying = readNumber(2) == 0.0F;
            return;
         }

         if(nextChar == 79) {
            currentSprite.transform.stage = Math.min(5, (int)readNumber(2) + 1);
            return;
         }

         if(nextChar == 43) {
            currentSprite.transform.speedX += readNumber(1);
         } else {
            currentSprite.transform.speedX = readNumber(1);
         }

         currentSprite.transform.accel = currentSprite.transform.speedX;
         currentSprite.transform.friction = currentSprite.transform.speedX;
         currentSprite.transform.defense = current.bombs;
         currentSprite.transform.isDying = false;
         currentSprite.transform.isFlying = false;
         currentSprite.transform.frameCount = 0;
         if(currentSprite.transform.speedX == 0.0F && currentSprite == activeSprite) {
            currentSprite.transform.attackPower = 0;
            currentSprite.transform.maxHp = 0;
         }

         return;
      case 'I': {
         if(nextChar == 102) {
            int start = scriptPos;
            ifCondition = true;
            scriptPos += 3;
            if(script.charAt(scriptPos) == 33) {
               ifCondition = false;
               ++scriptPos;
            }

            ifResult = !ifCondition;
            String test;
            if(script.charAt(scriptPos) == 84) {
               test = script.substring(scriptPos, scriptPos + 2);
               scriptPos += 2;
            } else if(script.charAt(scriptPos) == 37) {
               test = "%" + readIdentifier(1);
            } else {
               test = readToken();
            }

            int skip;
            if(test.charAt(0) == 84) {
               char op = script.charAt(scriptPos);
               scratchValue = currentSprite.matrix[test.charAt(1) - 48];
               if(op == 62) {
                  ifResult = scratchValue > readNumber(2);
                  skip = 1;
               } else {
                  ifResult = scratchValue == readNumber(2);
                  skip = 1;
               }
            } else if(test.charAt(0) == 37) {
               char op = script.charAt(scriptPos);
               scratchValue = readVar(test.substring(1));
               if(op == 62) {
                  ifResult = scratchValue > readNumber(2);
                  skip = 1;
               } else {
                  ifResult = scratchValue == readNumber(2);
                  skip = 1;
               }
            } else if(test.equals("F")) {
               ifResult = (1 << (int)readNumber(0) & currentSprite.blendMode) != 0;
               skip = 1;
            } else if(test.equals("keydown(")) {
               int key = Keyboard.resolveNotation(current, readIdentifier(0));
               ifResult = current.switches[key];
               if(current.hasGoal) {
                  ifResult = true;
               }

               skip = 2;
            } else if(test.equals("keypress(")) {
               int key = indexOfString(readIdentifier(0), Keyboard.notationNames, Keyboard.notationNames.length);
               if(key > 0) {
                  if(ifResult = Keyboard.hasInputWithin(current, 1.0F, Keyboard.notationChars[key])) {
                     Billing.recordByte(String.valueOf(Keyboard.notationChars[key]), current.animSpeed);
                  }
               } else {
                  ifResult = false;
               }

               if(ifResult) {
                  current.varsA[Keyboard.bufferIndex] = 0;
               }

               if(current.hasGoal) {
                  ifResult = true;
               }

               skip = 2;
            } else if(test.equals("hitres(")) {
               Stats stats = currentSprite == rootSprite?currentSprite.transform:other.stats;
               intScratch = (int)readNumber(0);
               ifResult = stats.attackPower == intScratch;
               skip = 2;
            } else if(test.equals("counter(")) {
               ifResult = currentSprite.transform.isGrounded == (readNumber(0) != 0.0F);
               skip = 2;
            } else if(test.equals("connect(")) {
               ifResult = (float)currentSprite.hitsDone >= readNumber(0);
               skip = 2;
            } else if(test.equals("exists(")) {
               ifResult = indexOfLabel("::" + readIdentifier(0) + " ", currentSprite) >= 0;
               skip = 2;
            } else if(test.equals("power(")) {
               intScratch = (int)readNumber(0);
               ifResult = players[0].powerLevel > intScratch || players[1].powerLevel > intScratch;
               skip = 2;
            } else if(test.equals("easy(")) {
               intScratch = (int)readNumber(0);
               ifResult = current.mode == 0 && intScratch == 1 || current.mode != 0 && intScratch == 0;
               skip = 2;
            } else if(test.equals("hit(")) {
               intScratch = (int)readNumber(0);
               ifResult = currentSprite.hitsConfirmed >= intScratch;
               skip = 2;
            } else if(test.equals("mspec(")) {
               ifResult = (intScratch = (int)readNumber(0)) < 0 && current.bombs < 0 || intScratch > 0 && (current.bombs & intScratch) != 0;
               skip = 2;
            } else if(test.equals("moving(")) {
               String axes = readIdentifier(0);
               ifResult = (axes.indexOf(120) < 0 || currentSprite.isLocked) && (axes.indexOf(121) < 0 || currentSprite.isHidden);
               skip = 2;
            } else if(test.equals("kont(")) {
               ifResult = current.kontState == (readNumber(0) != 0.0F);
               skip = 2;
            } else if(test.equals("guard(")) {
               Node guard = Keyboard.findTarget(current, other, true);
               scratchValue = readNumber(0);
               ifResult = guard != null;
               skip = 2;
            } else if(test.equals("dash(")) {
               scratchValue = readNumber(0);
               ifResult = Keyboard.hasRecentShortcut(current, (int)scratchValue);
               if(current.lives == 1 && GameLoader.randomRange(0, 2) == 1) {
                  ifResult = true;
               }

               if(ifResult) {
                  Billing.recordByte(currentSprite.matrix[5] < 0.0F?"44":"66", 12);
               }

               if(current.hasGoal) {
                  ifResult = true;
                  currentSprite.matrix[5] = 1.0F;
               }

               skip = 2;
            } else if(test.equals("Comb(")) {
               int[] used = new int[8];
               String sequence = readIdentifier(0);
               String adjusted;
               if(current.mode > 4) {
                  if(sequence.startsWith("26")) {
                     adjusted = sequence.replace("26", current.isPaused?"3":"36");
                  } else if(sequence.startsWith("24")) {
                     adjusted = sequence.replace("24", current.isPaused?"1":"14");
                  } else {
                     adjusted = sequence;
                  }
               } else {
                  adjusted = sequence;
               }

               if(Keyboard.matchSequence(current, adjusted, used)) {
                  for(int i = 0; i < used.length; ++i) {
                     int index = used[i];
                     current.counters[index] = 0;
                     current.varsA[index] = 0;
                  }

                  Billing.recordByte(adjusted, current.animSpeed);
                  ifResult = true;
               } else {
                  ifResult = false;
               }

               if(current.hasGoal) {
                  ifResult = true;
               }

               skip = 2;
            } else if(test.equals("x>")) {
               if(currentSprite.zOrder > 0) {
                  ifResult = currentSprite.posX > readNumber(1);
                  skip = 1;
               } else {
                  ifResult = 512.0F - currentSprite.posX > readNumber(1);
                  skip = 1;
               }
            } else if(test.equals("scx>")) {
               if(currentSprite.zOrder > 0) {
                  ifResult = currentSprite.posX - Game.player.scrollX > readNumber(1);
                  skip = 1;
               } else {
                  ifResult = 240.0F - (currentSprite.posX - Game.player.scrollX) > readNumber(1);
                  skip = 1;
               }
            } else if(test.equals("y=")) {
               ifResult = currentSprite.posY == readNumber(1);
               skip = 1;
            } else if(test.equals("y<")) {
               ifResult = currentSprite.posY < readNumber(1);
               skip = 1;
            } else if(test.equals("y>")) {
               ifResult = currentSprite.posY > readNumber(1);
               skip = 1;
            } else if(test.equals("dx<")) {
               ifResult = Math.abs(currentSprite.posX - targetSprite.posX) < readNumber(1);
               skip = 1;
            } else if(test.equals("dy<")) {
               ifResult = Math.abs(currentSprite.posY - targetSprite.posY) < readNumber(1);
               skip = 1;
            } else if(test.equals("en<")) {
               ifResult = current.fadeAlpha < readNumber(1);
               skip = 1;
            } else if(test.equals("pw<")) {
               float limit = readNumber(1);
               ifResult = current.isJumping || current.isFacingLeft || current.posX < limit;
               skip = 1;
            } else if(test.equals("hitpart=")) {
               ifResult = (float)other.stats.hp == readNumber(1);
               skip = 1;
            } else if(test.equals("hitpause>")) {
               ifResult = other.stats.speedX > readNumber(1);
               skip = 1;
            } else if(test.equals("pwflag=")) {
               ifResult = (float)other.stats.owner.finisherLevel == readNumber(1);
               skip = 1;
            } else if(test.equals("inv>")) {
               ifResult = current.aimX > readNumber(1);
               skip = 1;
            } else if(test.equals("recused")) {
               ifResult = current.recoveryUsed;
               skip = 1;
            } else if(test.equals("mhitrange")) {
               ifResult = (float)current.hitRange < targetSprite.transform.speedX;
               skip = 1;
            } else if(test.equals("action=")) {
               int action = (int)readNumber(1);
               if(parseFailed) {
                  ifResult = current.profileName.equals(readIdentifier(1));
                  skip = 1;
               } else {
                  ifResult = current.animSpeed == action;
                  skip = 1;
               }
            } else if(test.equals("spevent=")) {
               ifResult = (1 << (int)readNumber(1) & current.hairStyle) != 0;
               skip = 1;
            } else if(test.equals("secret>")) {
               intScratch = (int)readNumber(1);
               ifResult = current.killCount > intScratch;
               skip = 1;
            } else if(test.equals("secret=")) {
               intScratch = (int)readNumber(1);
               ifResult = current.killCount == intScratch;
               skip = 1;
            } else if(test.equals("wakeup=")) {
               intScratch = (int)readNumber(1);
               ifResult = current.wakeupState == intScratch;
               skip = 1;
            } else if(test.equals("spalive(")) {
               intScratch = (int)readNumber(0);
               if(parseFailed) {
                  intScratch = -1;
                  String name = readIdentifier(0);

                  for(int i = 1; i < current.actors.length; ++i) {
                     if(current.actors[i].text != null && current.actors[i].nodeName != null && current.actors[i].nodeName.equals(name)) {
                        intScratch = i;
                        break;
                     }
                  }

                  ifResult = intScratch >= 0;
               } else {
                  ifResult = intScratch >= 0 && current.actors[intScratch].text != null;
               }

               skip = 2;
            } else if(test.equals("spno=")) {
               int number = (int)readNumber(1);
               ifResult = currentSprite.textureIndex == number;
               skip = 1;
            } else if(test.equals("gm=")) {
               int mode = (int)readNumber(1);
               ifResult = Game.player.buttonState == mode;
               skip = 1;
            } else if(test.equals("state(")) {
               int state = (int)readNumber(0);
               ifResult = currentEffect.state == state;
               skip = 2;
            } else if(test.equals("sptype=")) {
               Node hitSprite;
               if(currentSprite == rootSprite) {
                  hitSprite = currentSprite;
               } else {
                  hitSprite = other.stats.owner;
               }

               int type = (int)readNumber(1);
               if(parseFailed) {
                  ifResult = hitSprite.nodeName != null && hitSprite.nodeName.equals(readIdentifier(1));
                  skip = 1;
               } else {
                  ifResult = hitSprite.frameIndex == type;
                  skip = 1;
               }
            } else if(test.equals("frcount>")) {
               scratchValue = readNumber(1);
               ifResult = (float)current.frameCount > scratchValue;
               skip = 1;
            } else if(test.equals("wins=")) {
               intScratch = (int)readNumber(1);
               ifResult = current.rank <= Game.player.pendingChoice;
               skip = 1;
            } else if(test.equals("battle=")) {
               intScratch = (int)readNumber(1);
               ifResult = Game.player.battleState == intScratch;
               skip = 1;
            } else if(test.equals("pwblue=")) {
               intScratch = (int)readNumber(1);
               ifResult = current.inventory[0] == intScratch;
               skip = 1;
            } else if(test.equals("pwred=")) {
               intScratch = (int)readNumber(1);
               ifResult = current.inventory[1] == intScratch;
               skip = 1;
            } else if(test.equals("pwcond(")) {
               ifResult = (scratchValue = readNumber(0)) == 0.0F && current.posX >= current.velocityX || scratchValue == 1.0F && current.posX >= current.velocityY || scratchValue == 2.0F && canTaunt(current) || scratchValue == -1.0F && current.posX >= current.gravity;
               skip = 2;
            } else if(test.equals("pltype=")) {
               ifResult = readNumber(1) == (float)current.lives;
               skip = 1;
            } else if(test.equals("fighter=")) {
               ifResult = readNumber(1) == (float)current.stage;
               skip = 1;
            } else if(test.equals("pal=")) {
               ifResult = readNumber(1) == (float)(current.customColor > 0?10:Game.player.chosenCounts[current.mapWidth]);
               skip = 1;
            } else if(test.equals("plside=")) {
               ifResult = readNumber(1) == (float)current.mapWidth;
               skip = 1;
            } else if(test.equals("throw(")) {
               boolean inRange;
               if(Math.abs(currentSprite.posX - targetSprite.posX) - readNumber(0) < tune48 && currentSprite.posY == 10.0F && targetSprite.posY == 10.0F && targetSprite.transform.speedX > -1.0F && other.aimX == 0.0F) {
                  inRange = true;
               } else {
                  inRange = false;
               }

               ifResult = inRange;
               if(inRange && ifCondition) {
                  GameLoader.setCurrentIndex(7);
                  other.height = current.aimX > 0.0F && current.kontState || current.powerLevel > 0 || other.animSpeed == 13 || other.actors[0].matrix[5] == 2.0F && other.animSpeed == 54 || !other.kontState && (other.animSpeed != 15 || Keyboard.hasInputWithin(other, tune55, 68))?0:tune16;
                  current.actors[0].matrix[1] = (float)(tune16 + 3);
                  if(current.hitRange >= -1 && (other.animSpeed != 54 || currentSprite.transform.isGrounded) && other.animSpeed != 59 && (other.hairStyle & 1) == 0) {
                     if(current.animSpeed != 15) {
                        other.height = 0.0F;
                     }
                  } else if(other.animSpeed != 13 && current.powerLevel == 0) {
                     other.height = (float)(tune16 * 4);
                     current.actors[0].matrix[1] = (float)(tune16 * 4 + 5);
                     Layout.spawnPopup(getText("Escape Chance"), other.mapWidth == 1, 1);
                  }

                  if(other.height == 0.0F && current.hurtTimer == 0) {
                     Arena.adjustEnergy(current, tune6);
                  }

                  current.aimX = tune11;
                  other.rotation = 0;
                  other.slotG = 0;
               }

               skip = 2;
            } else if(test.equals("kont(")) {
               boolean state = readNumber(0) != 0.0F;
               ifResult = current.kontState == state;
               skip = 3;
            } else if(test.equals("combo>")) {
               ifResult = (float)current.comboCount > readNumber(1);
               skip = 3;
            } else if(test.equals("CollBy(")) {
               String spec = readIdentifier(0);
               PlayerState owner = spec.charAt(0) == 48?current:other;
               Node collider = owner.actors[Integer.parseInt(spec.substring(2))];
               if(spec.charAt(1) != 99 && collider.transform.maxHp <= 0) {
                  ifResult = false;
               } else {
                  ifResult = Arena.hitBoxOverlap(collider, currentSprite);
               }

               skip = 2;
            } else {
               GameLoader.showMessage("UNKNOWN IF STATEMENT:" + script.substring(start, start + 16));
               skip = 1;
            }

            scriptPos = skip + scriptPos;
            if(ifCondition != ifResult) {
               while(script.charAt(scriptPos) != 32) {
                  ++scriptPos;
               }

               break;
            }

            return;
         }

         currentSprite.offsetX = 0.0F;
         currentSprite.offsetY = 0.0F;
         break;
      }
      case 'K':
         current.kontState = readNumber(1) > 0.0F;
         if(current.kontState) {
            Arena.resetAfterRound(current, other);
         }

         return;
      case 'M':
         if(nextChar == 43) {
            currentSprite.transform.speedY += readNumber(2);
            return;
         }

         if(nextChar == 45) {
            currentSprite.transform.speedY -= readNumber(2);
            return;
         }

         currentSprite.transform.speedY = readNumber(1);
         if(current.frameLimit > 1) {
            currentSprite.transform.speedY *= 1.0F / (float)current.frameLimit;
         }

         return;
      case 'N':
         if(currentChar == nextChar) {
            if(nextNextChar == 45) {
               currentSprite.scaleAll = -currentSprite.scaleAll;
            } else if(nextNextChar == 79) {
               currentSprite.scaleAll = targetSprite.scaleAll;
            }

            ++scriptPos;
         } else if(nextChar == 67) {
            Arena.updateFacing(currentSprite, currentSprite == current.actors[0]?current:null, other);
            currentSprite.scaleAll = (float)currentSprite.zOrder;
         } else if(nextChar == 45) {
            currentSprite.zOrder = -currentSprite.zOrder;
            currentSprite.scaleAll = (float)currentSprite.zOrder;
         } else if(nextChar == 48) {
            currentSprite.zOrder = 1;
            currentSprite.scaleAll = 1.0F;
         } else if(nextChar == 49) {
            currentSprite.zOrder = -1;
            currentSprite.scaleAll = -1.0F;
         } else if(nextChar == 79) {
            currentSprite.zOrder = targetSprite.zOrder;
            currentSprite.scaleAll = (float)currentSprite.zOrder;
         } else if(nextChar == 111) {
            currentSprite.zOrder = -targetSprite.zOrder;
            currentSprite.scaleAll = (float)currentSprite.zOrder;
         }

         scriptPos += 2;
         return;
      case 'O':
         scratchValue = readNumber(1);
         currentSprite.posY += scratchValue * timeScale;
         return;
      case 'P': {
         if(nextChar == 84) {
            int frameNo = (int)readNumber(2);
            if(frameNo < 0) {
               frameNo = (int)currentSprite.matrix[-frameNo];
            }

            if(currentEffect != null) {
               currentEffect.label = currentEffect.lines[frameNo];
            }

            return;
         }

         if(currentEffect != null) {
            currentEffect.label = null;
         }

         int requested = (int)readNumber(1);
         int frameNo;
         if(requested < 0) {
            frameNo = (int)currentSprite.matrix[-requested];
         } else {
            frameNo = requested;
         }

         currentSprite.animIndex = frameNo;
         if(currentEffect == null) {
            if(current == null) {
               SpriteFrame frame = currentSprite.parent.frames[frameNo];
               float alpha = currentSprite.alpha / 10000.0F;
               SpriteItem item;
               if((frame.layer & 128) != 0) {
                  item = createSpriteJob(currentSprite, currentSprite.animator, 1, vec4(currentSprite.colorRgba[0] * alpha, currentSprite.colorRgba[1] * alpha, alpha * currentSprite.colorRgba[2], 1.0F));
               } else {
                  item = createSpriteJob(currentSprite, currentSprite.animator, (int)currentSprite.matrix[15], vec4(currentSprite.colorRgba[0], currentSprite.colorRgba[1], currentSprite.colorRgba[2], alpha));
               }

               item.quad.coords = blendColor;
               Arena.buildSprite(frame, item, currentSprite.parent.indices[frame.colorA], true);
               return;
            }

            if(currentSprite.drawn == 0) {
               currentSprite.animator.cursor = 0;
               currentSprite.drawn = activeSprite.frameNumber;
               currentSprite.lifeLeft = 0;
               if(currentSprite.textureIndex == 0 && current != null) {
                  current.particlePool.cursor = 0;
               }
            } else if(currentSprite.drawn != activeSprite.frameNumber) {
               return;
            }

            SpriteFrame frame = currentSprite.parent.frames[frameNo < currentSprite.parent.frames.length?frameNo:0];
            int layer = frame.layer & 15;
            if(current != null && current.censorLevel > 0.0F && currentSprite.textureIndex < 5 && layer == 0) {
               int censor = (int)current.censorLevel;
               int mask = censor < 64?bitMasks[censor / 16][censor & 7]:censor;
               current.particlePool.items[0].frameNo = -1;
               current.particlePool.items[1].frameNo = -1;
               current.particlePool.items[2].frameNo = -1;
               current.particlePool.items[3].frameNo = -1;
               if(mask == 0) {
                  return;
               }
            }

            Arena.emitHitBoxes(currentSprite, frameNo);
            if(current.flashColor[3] > 0.0F && current.flashTimer > 0 && (frame.layer & 128) == 0 && layer >= current.flashStart && layer <= current.flashEnd) {
               SpriteItem flash = createSpriteJob(currentSprite, currentSprite.animator, 1024, current.flashColor);
               if(current.killCount == 6) {
                  flash.scaleX *= 1.25F;
                  flash.scaleY *= 1.25F;
               }

               Arena.frameSprite(flash);
            }

            if((Game.player.showHelpers & 2) != 0) {
               int colorIndex = (int)currentSprite.matrix[5];
               if(layer == 0 && colorIndex >= 0 && colorIndex < 3 && (current.animSpeed == 54 || current.animSpeed == 55 || current.animSpeed == 64)) {
                  Arena.frameSprite(createSpriteJob(currentSprite, currentSprite.animator, 0, Layout.flashColors[colorIndex]));
               }
            } else if(Game.player.buttonState == 32 && current.mapWidth == 0 && (current.armAngle > 0.0F || current.maxSpeed > 0.0F && current.snapX <= 0.0F)) {
               Arena.frameSprite(createSpriteJob(currentSprite, currentSprite.animator, 1, GameLoader.tempVec42(2.0F, 2.0F, 2.0F, 1.0F)));
            }

            float alpha = currentSprite.alpha / 10000.0F;
            boolean additive = (frame.layer & 128) != 0;
            SpriteItem item;
            if(additive) {
               item = createSpriteJob(currentSprite, currentSprite.animator, 1, vec4(currentSprite.colorRgba[0] * alpha, currentSprite.colorRgba[1] * alpha, alpha * currentSprite.colorRgba[2], 1.0F));
            } else {
               currentSprite.colorRgba[3] = alpha;
               SpriteItem tinted = createSpriteJob(currentSprite, currentSprite.animator, current.shader, currentSprite.colorRgba);
               tinted.quad.coords = Game.player.colorTable[current.mapWidth];
               item = tinted;
            }

            if(current.killCount == 6) {
               item.scaleX *= 1.25F;
               item.scaleY *= 1.25F;
            }

            Frame drawn = Arena.frameSprite(item);
            if((current.hairStyle & 56) != 0 && layer == 0) {
               if((current.hairStyle & 32) != 0) {
                  item.quad.category = blinkOn?256:current.shader;
               } else if((current.hairStyle & 16) != 0) {
                  item.quad.color[0] = 1.0F;
                  item.quad.color[1] = pulseSlow * 0.5F;
                  item.quad.color[2] = pulseSlow * 0.5F;
               } else if((current.hairStyle & 8) != 0) {
                  item.quad.color[0] = Layout.scale * 0.25F;
                  item.quad.color[1] = 1.0F;
                  item.quad.color[2] = 1.0F;
               }
            }

            if(frame.colorB >= 0) {
               short[] attachments = currentSprite.parent.triangleIndices;
               int offset = frame.colorB;

               for(int i = 0; i < 32 && attachments[offset + 5] == frameNo; offset += 6) {
                  if(current.triggers[i]) {
                     int shader = (currentSprite.parent.frames[attachments[offset + 0]].layer & 128) != 0?1:current.shader;
                     SpriteItem part = createRenderJob(currentSprite, currentSprite.animator, attachments[offset + 0], currentSprite.offsetX + (float)attachments[offset + 1] * 0.5F, currentSprite.offsetY + (float)attachments[offset + 2] * 0.5F, shader, item.quad.color);
                     Frame quad = part.quad;
                     int baseLayer = quad.rank;
                     quad.rank = (attachments[offset + 3] != 0?-1:1) + baseLayer;
                     Arena.frameSprite(part);
                  }

                  ++i;
               }
            }

            if(currentSprite.textureIndex == 0 && layer == 0 && currentSprite.isShadow) {
               SpriteItem shadow = createSpriteJob(currentSprite, current.particlePool, 1024, colorA);
               shadow.posY = 20.0F - currentSprite.posY + 1.0F;
               shadow.offsetY = currentSprite.offsetY;
               shadow.scaleY = currentSprite.scaleY * -0.5F;
               shadow.rotation = 0.0F;
               if(current.killCount == 6) {
                  shadow.scaleX *= 1.25F;
                  shadow.scaleY *= 1.25F;
               }
            }

            if(((current.hairStyle & 2052) != 0 || current.animSpeed == 7 && current.frameCount > tune14 || current.animSpeed == 9 && currentSprite.matrix[0] > 0.0F && current.posX >= tune3 || current.animAccent == 1) && layer == 0 && currentSprite.textureIndex == 0 && currentSprite.frameIndex >= 0) {
               --currentSprite.mouseLayer;
               SpriteItem glow;
               if(current.animSpeed == 7) {
                  float charge;
                  if(current.frameCount > tune14 * 2) {
                     charge = 1.0F;
                  } else {
                     charge = (float)(current.frameCount - tune14) / tune14;
                  }

                  float pulse = 0.02F * (float)(current.frameCount % 50);
                  SpriteItem ring = createSpriteJob(currentSprite, currentSprite.animator, 256, GameLoader.tempVec42(1.0F, 1.0F, 1.0F, 1.0F - pulse * pulse * pulse));
                  ring.scaleX = currentSprite.scaleX + charge * pulse * 0.15F;
                  ring.scaleY = charge * pulse * 0.08F + currentSprite.scaleY;
                  glow = ring;
               } else if(current.animAccent == 1) {
                  float pulse = 0.05F * (float)(current.frameCount % 30);
                  glow = createSpriteJob(currentSprite, currentSprite.animator, 256, GameLoader.tempVec42(0.0F, 1.0F, 1.0F, 1.0F - pulse * pulse * pulse));
                  glow.scaleX = currentSprite.scaleX + 0.15F * pulse;
                  glow.scaleY = pulse * 0.08F + currentSprite.scaleY;
               } else if(current.animSpeed == 9) {
                  float pulse = 0.02F * (float)(current.frameCount % 30 + 20);
                  glow = createSpriteJob(currentSprite, currentSprite.animator, 256, GameLoader.tempVec42(1.0F, 1.0F, 1.0F, 1.0F - pulse * pulse * pulse));
                  glow.scaleX = currentSprite.scaleX + 0.2F * pulse;
                  glow.scaleY = pulse * 0.1F + currentSprite.scaleY;
               } else {
                  glow = createSpriteJob(currentSprite, currentSprite.animator, 1024, (current.hairStyle & 2048) != 0?tintRed:tintYellow);
                  glow.scaleX = currentSprite.scaleX + pulseFast * 0.15F;
                  glow.scaleY = currentSprite.scaleY + pulseFast * 0.1F;
               }

               ++currentSprite.mouseLayer;
               glow.rotation = 0.0F;
               if(current.killCount == 6) {
                  glow.scaleX *= 1.25F;
                  glow.scaleY *= 1.25F;
               }

               Arena.frameSprite(glow);
            }

            if(currentSprite.textureIndex == current.trailOwner && (current.trailOwner > 0 || layer == 0 && current.trailOwner == 0) && current.trailCount > 0) {
               Arena.drawAfterImages(current);
               if(drawn != null && (current.frameCount & 1) == 0) {
                  current.effects[current.trailIndex].copyFrom(drawn);
                  ++current.trailIndex;
                  current.trailIndex %= current.trailCount;
                  ++current.trailFilled;
                  if(current.trailFilled > current.trailCount) {
                     current.trailFilled = current.trailCount;
                     return;
                  }
               }

               return;
            }
         }

         return;
      }
      case 'R': {
         if(script.substring(scriptPos, scriptPos + 6).equals("Return")) {
            scriptPos = activeSprite.minWidth;
            script = activeSprite.tooltip;
            activeSprite.text = activeSprite.tooltip;
            return;
         }

         if(script.substring(scriptPos, scriptPos + 4).equals("Rect")) {
            Frame quad = currentSprite.animator.nextItem().quad;
            if(script.substring(scriptPos + 4, scriptPos + 6).equals("()")) {
               quad.originX = 0.0F;
               quad.originY = 0.0F;
               quad.sizeH = 320.0F;
               quad.spacing = 240.0F;
               scriptPos += 5;
            } else {
               quad.originX = readNumber(5);
               quad.originY = readNumber(1);
               quad.sizeH = readNumber(1);
               quad.spacing = readNumber(1);
            }

            quad.rank = currentSprite.mouseLayer;
            if(imageIndex <= 0) {
               quad.index = -1;
            } else {
               quad.index = -imageIndex;
               quad.padLeft = 0.0F;
               quad.padTop = 0.0F;
               quad.padRight = (float)GameLoader.countBits(imageIndex);
               quad.padBottom = quad.padRight;
            }

            quad.category = defaultShader;
            copyFloats(quad.color, currentSprite.colorRgba);
            objectSlots[spareCount++] = quad;
            quad.enabled = quad.color[3] == 1.0F && quad.originX <= 0.0F && quad.originY <= 0.0F && quad.sizeH >= 320.0F && quad.spacing >= 240.0F;
            break;
         }

         if(script.substring(scriptPos, scriptPos + 6).equals("Render")) {
            Frame quad = currentSprite.animator.nextItem().quad;
            intScratch = (int)readNumber(7);
            SpriteFrame frame = currentSprite.parent.frames[intScratch];
            if(script.charAt(scriptPos) == 44) {
               quad.originX = readNumber(1);
               quad.originY = readNumber(1);
               quad.sizeH = readNumber(1);
               quad.spacing = readNumber(1);
               GameLoader.parseHexColor(quad.color, readIdentifier(1));
            } else {
               quad.originX = 0.0F;
               quad.originY = 0.0F;
               quad.sizeH = 320.0F;
               quad.spacing = 240.0F;
               copyFloats(quad.color, Renderer.colorWhite);
            }

            quad.padLeft = frame.uvX;
            quad.padTop = frame.uvY;
            quad.padRight = frame.uvH;
            quad.padBottom = frame.frameIndex;
            quad.rank = currentSprite.mouseLayer;
            quad.index = -currentSprite.parent.indices[frame.colorA];
            quad.category = 0;
            objectSlots[spareCount++] = quad;
            break;
         }

         if(nextChar != 43 && nextChar != 45) {
            if(nextChar == 67) {
               angleTarget = readNumber(2);
               if(useDegrees) {
                  angleTarget = angleTarget * 360.0F / 256.0F;
               }

               if(angleTarget < 0.0F) {
                  angleTarget += 360.0F;
               }

               if(Math.abs(angleDelta = angleTarget - currentSprite.rotation) > 180.0F) {
                  angleDelta = -angleDelta;
               }

               if(angleDelta != 0.0F) {
                  scratchValue = activeSprite.matrix[2];
                  if(Math.abs(angleDelta) < scratchValue) {
                     currentSprite.rotation = angleTarget;
                     return;
                  }

                  currentSprite.rotation += timeScale * currentSprite.scaleAll * sign(angleDelta) * scratchValue;
               }

               return;
            }

            scratchValue = readNumber(1);
            if(useDegrees) {
               scratchValue = -(scratchValue * 360.0F) / 256.0F;
            }

            currentSprite.rotation = scratchValue;
            if(currentSprite.scaleAll < 0.0F) {
               currentSprite.rotation = 360.0F - currentSprite.rotation;
            }

            return;
         }

         scratchValue = readNumber(1);
         if(useDegrees) {
            scratchValue = scratchValue * 360.0F / 256.0F;
         }

         currentSprite.rotation -= timeScale * currentSprite.scaleAll * scratchValue;
         return;
      }
      case 'S': {
         if(nextChar == 120) {
            if(nextNextChar != 43 && nextNextChar != 45) {
               currentSprite.scaleX = readNumber(2) / 16.0F;
               return;
            }

            currentSprite.scaleX += readNumber(2) / 16.0F;
            return;
         }

         if(nextChar == 121) {
            if(nextNextChar != 43 && nextNextChar != 45) {
               currentSprite.scaleY = readNumber(2) / 16.0F;
               return;
            }

            currentSprite.scaleY += readNumber(2) / 16.0F;
            return;
         }

         if(nextChar == 115) {
            scratchValue = readNumber(2) / 16.0F;
            if(nextNextChar != 43 && nextNextChar != 45) {
               currentSprite.scaleX = scratchValue;
               currentSprite.scaleY = scratchValue;
               return;
            }

            currentSprite.scaleX += scratchValue;
            currentSprite.scaleY += scratchValue;
            return;
         }

         if(nextChar == 67) {
            scratchValue = readNumber(3);
            if(nextNextChar == 88) {
               if(currentSprite.zOrder > 0) {
                  currentSprite.posX = Game.player.scrollX + scratchValue;
                  return;
               }

               currentSprite.posX = Game.player.scrollX + 240.0F - scratchValue;
               return;
            }

            currentSprite.posY = Game.player.scrollY + scratchValue;
            return;
         }

         if(nextChar == 82) {
            currentSprite.scaleX = 1.0F;
            currentSprite.scaleY = 1.0F;
            currentSprite.rotation = 0.0F;
            ++scriptPos;
         } else if(script.substring(scriptPos + 1, scriptPos + 5).equals("hake")) {
            currentSprite.depthBias = readNumber(6);
            if(currentSprite.depthBias < 0.0F) {
               currentSprite.depthBias = currentSprite.matrix[(int)(-currentSprite.depthBias)];
            }
         } else if(script.substring(scriptPos + 1, scriptPos + 7).equals("cShake")) {
            Game.player.shakeAmount = (int)readNumber(8);
         } else if(script.substring(scriptPos, scriptPos + 6).equals("Sprite")) {
            int type = (int)readNumber(7);
            if(!parseFailed) {
               Node spawned = spawnSprite(current, currentSprite.posX + currentSprite.offsetX * currentSprite.scaleAll, currentSprite.posY + currentSprite.offsetY, "", type, pendingSpawnSlot);
               spawned.nodeName = new StringBuilder(String.valueOf(current.name)).append(type).toString();
               spawned.hint = currentSprite.hint;
            } else {
               String label = readIdentifier(7);
               if(label.equals("_reflect")) {
                  Node source = current.stats.owner;
                  Node spawned = spawnSprite(current, source.posX, source.posY, source.text, source.animFrame, -1);
                  spawned.zOrder = currentSprite.zOrder;
                  spawned.scaleAll = currentSprite.scaleAll;
                  spawned.parent = source.parent;
                  spawned.nodeName = source.nodeName;
                  spawned.hint = source.hint;
                  source.text = null;
               } else {
                  int target = resolveLabel(label);
                  Node spawned = spawnSprite(current, currentSprite.posX + currentSprite.offsetX * currentSprite.scaleAll, currentSprite.posY + currentSprite.offsetY, jumpTarget, target, pendingSpawnSlot);
                  spawned.nodeName = label;
                  spawned.hint = currentSprite.hint;
               }
            }

            pendingSpawnSlot = -1;
            if(current.animSpeed == 8 && current.censorLevel == 0.0F && current.actors[0] == currentSprite && current.stage != 3 && current.stage != 1 && current.stage != 5 && current.stage != 9) {
               current.censorLevel = (float)(other.stage != 3 && currentSprite.posY > 10.0F?100:150);
            }
         } else if(script.substring(scriptPos, scriptPos + 6).equals("Script")) {
            String label = readIdentifier(7);
            int target = resolveLabel(label);
            if((intScratch = spawnSprite(jumpTarget, -1)) < 0) {
               while(script.charAt(scriptPos) == 44) {
                  readNumber(1);
               }
            } else {
               Node slot = spriteSlots[intScratch];
               slot.animCount = target;
               slot.parent = currentSprite.parent;
               slot.posX = currentSprite.posX + currentSprite.offsetX * currentSprite.scaleAll;
               slot.posY = 96.0F - (currentSprite.posY + currentSprite.offsetY);
               slot.scaleAll = currentSprite.scaleAll;
               slot.zOrder = currentSprite.zOrder;
               slot.ordinal = current != null?current.mapWidth:-1;
               slot.nodeName = label;
               slot.hint = label;
               lastSpawned = slot;
               intScratch = 1;

               while(script.charAt(scriptPos) == 44) {
                  slot.matrix[intScratch++] = readNumber(1);
               }
            }
         } else if(script.substring(scriptPos + 1, scriptPos + 13).equals("etPWRecovery")) {
            current.armAngle = readNumber(14);
            if(current.isPaused) {
               current.armAngle += 2.0F;
            }
         } else if(script.substring(scriptPos + 1, scriptPos + 10).equals("etSnapOut")) {
            current.snapX = readNumber(11);
            current.maxSpeed = readNumber(1);
            if(current.isPaused) {
               current.maxSpeed += 2.0F;
            }

            if(current.torsoAngle < 0.0F || current.stats.isGrounded) {
               current.maxSpeed = 0.0F;
            }
         } else if(script.substring(scriptPos + 1, scriptPos + 9).equals("etWakeup")) {
            current.width = readNumber(10);
            current.snapX = 0.0F;
            current.maxSpeed = 0.0F;
            if(current.stats != null && current.stats.isGrounded) {
               current.width = 0.0F;
            }

            current.wakeupState = current.width > 0.0F?1:0;
         } else if(script.substring(scriptPos + 1, scriptPos + 13).equals("etDamageFunc")) {
            String label = readIdentifier(14);
            if(label.equals("0")) {
               currentSprite.transform.cooldown = -1;
               currentSprite.transform.animName = "";
               currentSprite.transform.soundName = "";
            } else {
               currentSprite.transform.cooldown = resolveLabel(label);
               currentSprite.transform.animName = jumpTarget;
               currentSprite.transform.soundName = label;
            }
         } else if(script.substring(scriptPos + 1, scriptPos + 14).equals("pecialEventOn")) {
            scriptPos += 15;
            int bit = script.charAt(scriptPos) - 48;
            Arena.setFlag(current, 1 << bit, true);
            ++scriptPos;
         } else if(script.substring(scriptPos + 1, scriptPos + 15).equals("pecialEventOff")) {
            scriptPos += 16;
            int bit = script.charAt(scriptPos) - 48;
            Arena.setFlag(current, 1 << bit, false);
            ++scriptPos;
         } else if(script.substring(scriptPos + 1, scriptPos + 8).equals("etPivot")) {
            currentSprite.pivotX = currentSprite.scaleAll * readNumber(9);
            currentSprite.pivotY = readNumber(1);
            ++scriptPos;
         } else if(script.substring(scriptPos + 1, scriptPos + 8).equals("etSpeed")) {
            timeScale = readNumber(9);
            ++scriptPos;
         } else if(script.substring(scriptPos + 1, scriptPos + 9).equals("etFState")) {
            current.level = (int)readNumber(10);
            ++scriptPos;
         } else if(script.substring(scriptPos + 1, scriptPos + 8).equals("etMSpec")) {
            current.bombs = (int)readNumber(9);
            ++scriptPos;
         } else if(script.substring(scriptPos + 1, scriptPos + 8).equals("etThEsc")) {
            current.height = readNumber(9);
            ++scriptPos;
         } else if(script.substring(scriptPos + 1, scriptPos + 5).equals("tate")) {
            current.level = (int)readNumber(6);
            ++scriptPos;
         } else if(script.substring(scriptPos + 1, scriptPos + 9).equals("etSpBank")) {
            intScratch = (int)readNumber(10);
            currentSprite.parent = MeshChunk.pool[intScratch];
            ++scriptPos;
         } else if(script.substring(scriptPos + 1, scriptPos + 9).equals("etAttach")) {
            intScratch = (int)readNumber(10);
            current.triggers[intScratch] = (int)readNumber(1) != 0;
            ++scriptPos;
         } else if(script.substring(scriptPos + 1, scriptPos + 5).equals("etSp")) {
            scriptPos += 6;
            int selector = script.charAt(scriptPos);
            if(selector == 79) {
               currentSprite = activeSprite;
            } else if(selector == 88) {
               currentSprite = lastSpawned;
            } else if(selector == 35) {
               char register = script.charAt(++scriptPos);
               currentSprite = current.actors[(int)currentSprite.matrix[register - 48]];
            } else if(selector < 48 || selector > 64) {
               currentSprite = activeSprite;
               String name = readIdentifier(0);

               for(Node sprite : current.actors) {
                  if(sprite != null && sprite.text != null && sprite.nodeName.equals(name)) {
                     currentSprite = sprite;
                     break;
                  }
               }
            } else {
               currentSprite = current.actors[selector - 48];
            }

            rootSprite = currentSprite;
            ++scriptPos;
         } else if(script.substring(scriptPos, scriptPos + 6).equals("Switch")) {
            scriptPos += 7;
            int remaining = (int)currentSprite.matrix[(int)readNumber(0)];

            do {
               ++scriptPos;
               if(script.charAt(scriptPos) == 32) {
                  --remaining;

                  do {
                     ++scriptPos;
                  } while(script.charAt(scriptPos) == 32);
               }
            } while(remaining >= 0);

            --scriptPos;
         } else if(script.substring(scriptPos, scriptPos + 7).equals("ShowMsg")) {
            scriptPos += 9;
            int style = script.charAt(scriptPos - 2) - 48;
            int end = script.indexOf(39, scriptPos + 1);
            String message = script.substring(scriptPos + 1, end);
            scriptPos = end + 1;
            Layout.spawnPopup(getText(message), current.mapWidth == 1, style);
         } else if(script.substring(scriptPos, scriptPos + 11).equals("SetBlendFac")) {
            scriptPos += 12;
            nextNextChar = script.charAt(scriptPos);
            if(currentEffect.colorTint == null) {
               currentEffect.colorTint = new float[]{1.0F, 1.0F, 1.0F, 1.0F};
            }

            if(nextNextChar != 43 && nextNextChar != 45) {
               currentEffect.colorTint[3] = readNumber(0);
            } else {
               currentEffect.colorTint[3] += readNumber(0);
            }

            ++scriptPos;
         } else if(script.substring(scriptPos, scriptPos + 8).equals("SetBlend")) {
            scriptPos += 9;
            currentEffect.flags = (int)readNumber(0);
            ++scriptPos;
         } else if(script.substring(scriptPos, scriptPos + 9).equals("SetColor2")) {
            scriptPos += 10;
            if(currentEffect.colorTint == null) {
               currentEffect.colorTint = new float[]{1.0F, 1.0F, 1.0F, 1.0F};
            }

            GameLoader.parseHexColor(currentEffect.colorTint, readIdentifier(0));
            ++scriptPos;
         } else if(script.substring(scriptPos + 1, scriptPos + 9).equals("etAITrig")) {
            scriptPos += 10;
            AiBehavior.checkComboHit(current, script.charAt(scriptPos));
            ++scriptPos;
         } else if(script.substring(scriptPos + 1, scriptPos + 9).equals("etPOWBar")) {
            scriptPos += 10;
            if(script.charAt(scriptPos) == 48) {
               if(current.killCount <= 1) {
                  current.isJumping = true;
                  current.posX = 0.0F;
                  current.isFacingLeft = Game.player.powerBars == 0;
               }
            } else {
               current.isJumping = false;
               current.isFacingLeft = false;
            }

            ++scriptPos;
         } else if(script.substring(scriptPos, scriptPos + 12).equals("SetFontColor")) {
            scriptPos += 13;
            if(currentEffect.textColor == null) {
               currentEffect.textColor = new float[4];
            }

            GameLoader.parseHexColor(currentEffect.textColor, readIdentifier(0));
            ++scriptPos;
         } else if(script.substring(scriptPos, scriptPos + 7).equals("SetFont")) {
            scriptPos += 8;
            currentEffect.fontName = readIdentifier(0);
            ++scriptPos;
         } else if(script.substring(scriptPos + 1, scriptPos + 8).equals("etColor")) {
            scriptPos += 9;
            GameLoader.parseHexColor(currentSprite.colorRgba, readIdentifier(0));
            ++scriptPos;
         } else if(script.substring(scriptPos + 1, scriptPos + 8).equals("etAlpha")) {
            scriptPos += 9;
            if((nextNextChar = script.charAt(scriptPos)) != 43 && nextNextChar != 45) {
               currentSprite.alpha = (int)(readNumber(0) * 10000.0F);
            } else {
               currentSprite.alpha = (int)((float)currentSprite.alpha + readNumber(0) * 10000.0F);
            }

            currentSprite.colorRgba[3] = (float)currentSprite.alpha / 10000.0F;
            if(currentEffect != null && currentEffect.textColor != null) {
               currentEffect.textColor[3] = currentSprite.colorRgba[3];
            }

            ++scriptPos;
         } else if(script.substring(scriptPos, scriptPos + 8).equals("SetFade(")) {
            scriptPos += 8;
            int register = (int)readNumber(0);
            Sprite fade = Sprite.resetSprite(8, (float[])null);
            fade.colorRgba[0] = currentSprite.matrix[register + 0];
            fade.colorRgba[1] = currentSprite.matrix[register + 1];
            fade.colorRgba[2] = currentSprite.matrix[register + 2];
            fade.colorRgba[3] = currentSprite.matrix[register + 3];
            ++scriptPos;
         } else if(script.substring(scriptPos + 1, scriptPos + 9).equals("etInvLow")) {
            current.aimY = readNumber(10);
            if(current.faceDirection > 1) {
               current.aimY = 0.0F;
            }

            ++scriptPos;
         } else if(script.substring(scriptPos + 1, scriptPos + 10).equals("etInvHigh")) {
            current.recoil = readNumber(11);
            if(current.faceDirection > 1) {
               current.recoil = 0.0F;
            }

            ++scriptPos;
         } else if(script.substring(scriptPos + 1, scriptPos + 6).equals("etInv")) {
            current.aimX = readNumber(7);
            if(current.powerLevel > 0) {
               current.ammo = other.ammo + 1;
            }

            ++scriptPos;
         } else if(script.substring(scriptPos + 1, scriptPos + 7).equals("hadows")) {
            currentSprite.isShadow = readNumber(8) != 0.0F;
            ++scriptPos;
         } else if(script.substring(scriptPos + 1, scriptPos + 9).equals("etCensor")) {
            current.censorLevel = readNumber(10);
            ++scriptPos;
         } else if(script.substring(scriptPos + 1, scriptPos + 8).equals("etImage")) {
            int slot = (int)readNumber(9);
            int image;
            if(slot > 0 && slot <= imageTable.length) {
               image = imageTable[slot - 1];
            } else {
               image = -1;
            }

            imageIndex = image;
            ++scriptPos;
         } else if(script.substring(scriptPos + 1, scriptPos + 11).equals("etBgShader")) {
            intScratch = (int)readNumber(12);
            if(parseFailed) {
               intScratch = indexOfString(readIdentifier(12), Renderer.iconNames, Renderer.iconNames.length) << 8;
            }

            if(Game.player.bgShaderLock && intScratch == 0) {
               intScratch = 512;
            }

            if(!Game.player.bgShaderLock || intScratch == 2816 || intScratch == 512 || intScratch == 256 || currentSprite.finisherLevel == 5) {
               for(int i = 0; i < Arena.activeLayers.length; ++i) {
                  Arena.activeLayers[i].category = intScratch;
               }
            }

            ++scriptPos;
         } else if(script.substring(scriptPos + 1, scriptPos + 10).equals("etBgColor")) {
            float[] color = Arena.activeLayers[0].color;
            scriptPos += 11;
            GameLoader.parseHexColor(color, readIdentifier(0));
            color[3] = currentSprite.matrix[5];

            for(int i = 1; i < Arena.activeLayers.length; ++i) {
               copyFloats(Arena.activeLayers[i].color, color);
            }

            ++scriptPos;
         } else if(script.substring(scriptPos + 1, scriptPos + 9).equals("etShader")) {
            boolean base = false;
            intScratch = (int)readNumber(10);
            if(parseFailed) {
               String name = readIdentifier(10);
               if(name.charAt(0) == 95) {
                  base = true;
                  name = name.substring(1);
               }

               intScratch = indexOfString(name, Renderer.iconNames, Renderer.iconNames.length) << 8;
            }

            if(current == null) {
               if(currentSprite.frameIndex >= 1024 && base) {
                  currentSprite.matrix[15] = (float)intScratch;
               } else if(base) {
                  defaultShader = intScratch;
               } else {
                  for(int i = 0; i < 2; ++i) {
                     players[i].shader = intScratch <= 0?players[i].baseShader:intScratch;
                  }
               }
            } else {
               if(intScratch <= 0) {
                  for(int i = 0; i < current.actors.length; ++i) {
                     copyFloats(current.actors[i].colorRgba, Renderer.colorWhite);
                  }
               }

               if(base) {
                  current.baseShader = intScratch <= 0?0:intScratch;
               }

               current.shader = intScratch <= 0?current.baseShader:intScratch;
            }

            ++scriptPos;
         } else if(script.substring(scriptPos + 1, scriptPos + 9).equals("etTrails")) {
            String spec = readIdentifier(10);
            ++scriptPos;
            if(current.trailMode != 0) {
               return;
            }

            current.trailFilled = 0;
            current.trailIndex = 0;
            current.trailMode = 0;
            current.trailOwner = currentSprite.textureIndex;
            if(spec.equals("0")) {
               current.trailCount = 0;
            } else if(spec.length() != 8) {
               current.trailCount = Integer.parseInt(spec);
               current.trailColor[0] = 1.0F;
               current.trailColor[1] = 1.0F;
               current.trailColor[2] = 1.0F;
               current.trailColor[3] = 1.0F;
            } else {
               current.trailCount = 8;
               GameLoader.parseHexColor(current.trailColor, spec);
            }
         } else if(script.substring(scriptPos + 1, scriptPos + 7).equals("etMenu")) {
            Billing.onAction(intScratch = (int)readNumber(8));
         } else if(script.substring(scriptPos + 1, scriptPos + 8).equals("etCombo")) {
            Billing.recordByte(readIdentifier(9), current.animSpeed);
         } else if(nextChar == 67 && nextNextChar == 88) {
            if(currentSprite.zOrder > 0) {
               currentSprite.posX = Game.player.scrollX + readNumber(3);
            } else {
               currentSprite.posX = Game.player.scrollX + 240.0F - readNumber(3);
            }
         } else if(nextChar == 67 && nextNextChar == 89) {
            currentSprite.posY = Game.player.scrollY + readNumber(3);
         } else {
            readIdentifier(0);
         }

         ++scriptPos;
         return;
      }
      case 'T': {
         scratchValue = (float)(nextChar - 48);
         scriptPos += 2;
         if(nextNextChar == 61) {
            ++scriptPos;
            if((nextChar = script.charAt(scriptPos)) == 39) {
               int end = script.indexOf(39, scriptPos + 1);
               String text = script.substring(scriptPos + 1, end);
               if(scratchValue == 35.0F) {
                  currentSprite.hint = text;
               } else {
                  currentEffect.lines[(int)scratchValue] = text;
               }

               ++end;
               scriptPos = end;
               return;
            }

            int register = (int)scratchValue;
            scratchValue = readNumber(0);
            currentSprite.matrix[register] = scratchValue;
            return;
         }

         if(nextNextChar == 43) {
            currentSprite.matrix[(int)scratchValue] += readNumber(1);
            return;
         }

         if(nextNextChar == 45) {
            currentSprite.matrix[(int)scratchValue] -= readNumber(1);
            return;
         }

         if(nextNextChar == 42) {
            currentSprite.matrix[(int)scratchValue] *= readNumber(1);
            return;
         }

         if(nextNextChar == 47) {
            currentSprite.matrix[(int)scratchValue] /= readNumber(1);
         }

         return;
      }
      case 'U':
         currentSprite.tailCount = (int)readNumber(1);

         for(int i = 0; i < currentSprite.tailCount; ++i) {
            IntRect quad = currentSprite.extraQuads[i];
            quad.x = (int)readNumber(2);
            quad.y = (int)readNumber(1);
            quad.width = (int)readNumber(1);
            quad.height = (int)readNumber(1);
         }
         break;
      case 'V':
         if(currentChar == nextChar) {
            scriptPos += 2;
            currentSprite.velocityX = currentSprite.velocityX + currentSprite.accelX * timeScale;
            float step = currentSprite.velocityX * timeScale * (float)currentSprite.zOrder;
            currentSprite.posX = currentSprite.posX + step;
            if(current != null && currentSprite == current.actors[0]) {
               Arena.separateFighters(currentSprite, targetSprite, step);
            }

            currentSprite.velocityY = currentSprite.velocityY + currentSprite.accelY * timeScale;
            currentSprite.posY = currentSprite.posY + currentSprite.velocityY * timeScale;
            currentSprite.isLocked = true;
            currentSprite.isHidden = true;
            return;
         }

         currentSprite.transform.maxHp = (int)readNumber(1);
         currentSprite.transform.stage = Math.min(6, (currentSprite.transform.maxHp & 15) + 1);
         if(currentSprite == current.actors[0]) {
            if(current.animSpeed != 16 && current.animSpeed != 20 && current.animSpeed != 24 && current.animSpeed != 70) {
               if(current.animSpeed != 17 && current.animSpeed != 21 && current.animSpeed != 25) {
                  if(current.animSpeed == 18 || current.animSpeed == 22 || current.animSpeed == 26) {
                     currentSprite.transform.stage = current.animSpeed == 22?3:1;
                  }
               } else {
                  currentSprite.transform.stage = 6;
               }
            } else {
               currentSprite.transform.stage = 4;
            }
         }

         currentSprite.transform.attackPower = 0;
         if(currentSprite.finisherLevel == 5 && current.recoveryUsed) {
            currentSprite.transform.maxHp = 0;
         }

         if(currentSprite.transform.maxHp > 2) {
            ++current.strikeCount;
         }

         return;
      case 'W':
         if(current == null) {
            int wait = (int)readNumber(1);
            PlayerState player = currentChar == 87?players[0]:players[1];

            for(int i = 0; i < 10; ++i) {
               Node sprite = player.actors[i];
               if(sprite.text != null) {
                  sprite.width = (float)wait;
                  sprite.pendingFreeze = 0.0F;
               }
            }

            return;
         }

         Arena.markHitFlags(current, current.actors[0], (int)readNumber(1), true);
         return;
      case 'X': {
         if(nextChar == 43) {
            currentSprite.offsetX = readNumber(2);
            return;
         }

         if(nextChar == 45) {
            currentSprite.offsetX = -readNumber(2);
            return;
         }

         if(nextChar == 86) {
            if(nextNextChar != 32) {
               currentSprite.velocityX = readNumber(2);
               if(current != null && (current.killCount > 0 || current.animAccent == 1) && currentSprite == current.actors[0] && (current.animSpeed == 1 || current.animSpeed == 69)) {
                  currentSprite.velocityX *= 1.4F + (float)current.killCount * 0.2F;
               }

               currentSprite.isSelectable = false;
               currentSprite.isLocked = false;
               return;
            }

            scriptPos += 2;
            currentSprite.velocityX = currentSprite.velocityX + currentSprite.accelX * timeScale;
            float step = currentSprite.velocityX * (float)currentSprite.zOrder * timeScale;
            currentSprite.posX += step;
            currentSprite.isLocked = true;
            if(currentSprite == activeSprite && rightFighter != null) {
               Arena.separateFighters(currentSprite, rightFighter.actors[0], step);
            }

            return;
         }

         if(nextChar != 82 && nextChar != 114) {
            if(nextChar != 67 && nextChar != 99) {
               if(nextChar != 71 && nextChar != 103) {
                  if(nextChar == 84) {
                     currentSprite.accelX = readNumber(2);
                     return;
                  }

                  if(currentEffect == null) {
                     currentSprite.posX = currentSprite.scaleAll < 0.0F?512.0F - readNumber(1):readNumber(1);
                     return;
                  }

                  currentSprite.posX = currentSprite.zOrder < 0?320.0F - readNumber(1):readNumber(1);
                  return;
               }

               if(currentSprite.zOrder > 0) {
                  angleTarget = Game.player.scrollX + readNumber(2);
               } else {
                  angleTarget = Game.player.scrollX + 240.0F - readNumber(2);
               }

               if((angleDelta = angleTarget - currentSprite.posX) != 0.0F) {
                  scratchValue = activeSprite.matrix[3];
                  if(Math.abs(angleDelta) < scratchValue) {
                     currentSprite.posX = angleTarget;
                     currentSprite.isLocked = false;
                     return;
                  }

                  currentSprite.posX += sign(angleDelta) * scratchValue;
                  currentSprite.isLocked = true;
               }

               return;
            }

            Node anchor;
            if(nextChar == 67 && currentSprite != current.actors[0]) {
               anchor = current.actors[0];
            } else {
               anchor = targetSprite;
            }

            if(nextChar == nextNextChar) {
               if(nextChar == 67) {
                  anchor = current.actors[(int)currentSprite.matrix[5]];
               } else {
                  anchor = other.actors[(int)currentSprite.matrix[5]];
               }

               ++scriptPos;
            }

            float baseX = anchor.posX;
            float distance = readNumber(2);
            if((angleDelta = (angleTarget = (float)anchor.zOrder * distance + baseX) - currentSprite.posX) != 0.0F) {
               scratchValue = activeSprite.matrix[3];
               if(Math.abs(angleDelta) < scratchValue) {
                  currentSprite.posX = angleTarget;
                  currentSprite.isLocked = false;
                  return;
               }

               currentSprite.posX += sign(angleDelta) * scratchValue;
               currentSprite.isLocked = true;
            }

            return;
         }

         Node anchor;
         if(nextChar == 82) {
            anchor = targetSprite;
         } else {
            anchor = current.stats.owner;
         }

         float baseX = anchor.posX;
         float distance = readNumber(2);
         currentSprite.posX = (float)anchor.zOrder * distance + baseX;
         return;
      }
      case 'Y': {
         if(nextChar == 43) {
            currentSprite.offsetY = readNumber(2);
            return;
         }

         if(nextChar == 45) {
            currentSprite.offsetY = -readNumber(2);
            return;
         }

         if(nextChar == 86) {
            if(nextNextChar != 32) {
               currentSprite.velocityY = readNumber(2);
               currentSprite.isSelectable = false;
               currentSprite.isHidden = false;
               return;
            }

            scriptPos += 2;
            currentSprite.posY = currentSprite.posY + currentSprite.velocityY * timeScale;
            currentSprite.velocityY = currentSprite.velocityY + currentSprite.accelY * timeScale;
            currentSprite.isHidden = true;
            return;
         }

         if(nextChar != 82 && nextChar != 114) {
            if(nextChar != 71 && nextChar != 103) {
               if(nextChar != 67 && nextChar != 99) {
                  if(nextChar == 84) {
                     currentSprite.accelY = readNumber(2);
                     return;
                  }

                  currentSprite.posY = readNumber(1);
                  if(currentSprite.posY == 10.0F && currentSprite == current.actors[0]) {
                     other.airHits = 0;
                  }

                  return;
               }

               Node anchor = nextChar == 67 && currentSprite != current.actors[0]?current.actors[0]:targetSprite;
               if(nextChar == nextNextChar) {
                  anchor = nextChar == 67?current.actors[(int)currentSprite.matrix[5]]:other.actors[(int)currentSprite.matrix[5]];
                  ++scriptPos;
               }

               if((angleDelta = (angleTarget = anchor.posY + readNumber(2)) - currentSprite.posY) != 0.0F) {
                  scratchValue = activeSprite.matrix[4];
                  if(Math.abs(angleDelta) < scratchValue) {
                     currentSprite.posY = angleTarget;
                     currentSprite.isHidden = false;
                     return;
                  }

                  currentSprite.posY += sign(angleDelta) * scratchValue;
                  currentSprite.isHidden = true;
               }

               return;
            }

            if((angleDelta = (angleTarget = Game.player.scrollY + readNumber(2)) - currentSprite.posY) != 0.0F) {
               scratchValue = activeSprite.matrix[4];
               if(Math.abs(angleDelta) < scratchValue) {
                  currentSprite.posY = angleTarget;
                  currentSprite.isHidden = false;
                  return;
               }

               currentSprite.posY += sign(angleDelta) * scratchValue;
               currentSprite.isHidden = true;
            }

            return;
         }

         Node anchor = nextChar == 82?targetSprite:current.stats.owner;
         currentSprite.posY = anchor.posY + readNumber(2);
         return;
      }
      case 'Z':
         if(nextChar != 43 && nextChar != 45) {
            currentSprite.mouseLayer = (int)readNumber(1);
            return;
         }

         currentSprite.mouseLayer = current.actors[0].mouseLayer + (int)readNumber(1);
         return;
      default:
         break;
      }

      ++scriptPos;
   }

   private static void checkBounce(Node sprite) {
      if(!sprite.isSelectable && (sprite.isLocked || sprite.isHidden) && sprite.textureIndex == 0) {
         int direction = (int)((float)sprite.zOrder * sign(sprite.velocityX));
         if(sprite.posY < 20.0F && sprite.isHidden && sprite.velocityY > 3.0F) {
            if(direction == 0 && sprite.isLocked) {
               spawnHitSpark(8, sprite, sprite.zOrder);
               sprite.isSelectable = true;
            } else {
               spawnHitSpark(4, sprite, direction);
               sprite.isSelectable = true;
            }
         } else if(sprite.velocityY < 0.0F && sprite.isHidden && sprite.posY < 10.0F) {
            spawnHitSpark(9, sprite, sprite.zOrder);
         } else if(sprite.isLocked && Math.abs(sprite.velocityX) > 5.0F) {
            spawnHitSpark(5, sprite, direction);
            sprite.isSelectable = true;
            if(current.powerLevel > 0 && current.trailCount == 0) {
               current.trailCount = 8;
               current.trailColor[0] = 1.0F;
               current.trailColor[1] = 1.0F;
               current.trailColor[2] = 1.0F;
               current.trailColor[3] = 1.0F;
               current.trailFilled = 0;
               current.trailIndex = 0;
               current.trailMode = 0;
            }
         }

      }
   }

   private static boolean isOperatorChar(char ch) {
      return ch == 62 || ch == 61 || ch == 60 || ch == 40;
   }

   static final float readNumber(int offset) {
      int start = scriptPos + offset;
      scriptPos = start;
      int length = script.length();
      char ch = script.charAt(start);
      Node source;
      int end;
      if(ch != 35 && ch != 94) {
         if(ch == 37) {
            useDegrees = false;
            return readVar(readIdentifier(1));
         }

         if(ch == 91) {
            int restore = scriptPos - offset;
            float low = readNumber(1);
            boolean isList = script.charAt(scriptPos) == 59;
            float high = readNumber(1);
            char separator = script.charAt(scriptPos);
            if(separator != 59 && separator != 44 && !isList) {
               if(separator == 93 && !parseFailed) {
                  ++scriptPos;
                  return useDegrees?(float)GameLoader.randomInt((int)low, (int)high):GameLoader.nextRandom() * (high - low) + low;
               }

               parseFailed = true;
               scriptPos = restore;
               return Float.NaN;
            }

            valueBuffer[0] = low;
            valueBuffer[1] = high;
            int count = 2;

            while(separator != 93) {
               valueBuffer[count] = readNumber(1);
               separator = script.charAt(scriptPos);
               ++count;
            }

            ++scriptPos;
            return valueBuffer[GameLoader.randomInt(0, count - 1)];
         }

         if(ch == 45) {
            end = start + 1;
            ch = script.charAt(end);
            source = null;
         } else if(ch == 43) {
            ++start;
            ch = script.charAt(start);
            end = start;
            source = null;
         } else {
            source = null;
            end = start;
         }
      } else {
         source = ch == 35?currentSprite:targetSprite;
         ++start;
         ch = script.charAt(start);
         end = start;
      }

      if(ch >= 48 && ch <= 57 || ch == 46) {
         useDegrees = true;

         while(true) {
            if(ch < 48 || ch > 57) {
               if(ch != 46) {
                  break;
               }

               useDegrees = false;
            }

            ++end;
            if(length <= end) {
               break;
            }

            ch = script.charAt(end);
         }

         scriptPos = end;
         parseFailed = false;
         if(source != null) {
            if(!useDegrees) {
               float value = Float.parseFloat(script.substring(start, end));
               int register = (int)value;
               return (source == currentSprite?current:other).actors[(int)((value - (float)register) * 10.0F)].matrix[register];
            }

            useDegrees = false;
            return source.matrix[Integer.parseInt(script.substring(start, end))];
         } else {
            return Float.parseFloat(script.substring(start, end));
         }
      } else {
         scriptPos -= offset;
         parseFailed = true;
         return Float.NaN;
      }
   }

   private static int resolveLabel(String name) {
      String label = "::" + name + " ";
      int index = indexOfLabel(label, currentSprite);
      if(index < 0) {
         index = indexOfLabel(label, targetSprite);
      }

      if(index < 0) {
         jumpTarget = "";
         GameLoader.showMessage("GLOBAL LABEL NOT FOUND: " + name);
         index = -1;
      }

      return index;
   }
}
