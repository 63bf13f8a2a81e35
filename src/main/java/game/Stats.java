/*
 * Holds an actor's movement and combat numbers, saves and restores them in one fixed field order,
 * and can take most of them from another Node's transform.
 */
package game;

import app.archive.BinaryBuffer;

final class Stats {
    float speedX, speedY, accel, friction;
    int hp, maxHp, attackPower, defense, level;
    String animName, soundName;
    int cooldown;
    Node owner;
    float turnRate;
    int stage;
    float jumpPower;
    boolean isGrounded, isDying, isFlying;
    int frameCount;

    /**
     * The order and widths here must match readFrom exactly; PlayerState.writeState embeds this
     * block mid-stream, so any change here moves every later field in that save.
     */
    public final void writeTo(BinaryBuffer buffer) {
        buffer.writeFloat(speedX);
        buffer.writeFloat(speedY);
        buffer.writeFloat(accel);
        buffer.writeFloat(friction);
        buffer.writeShort(hp);
        buffer.writeShort(maxHp);
        buffer.writeShort(attackPower);
        buffer.writeShort(defense);
        buffer.writeShort(level);
        buffer.writeString(animName);
        buffer.writeString(soundName);
        buffer.writeShort(cooldown);
        // The owner is saved as its pivotMode, or -1 when absent, and readFrom restores it through
        // Node.spriteAt.
        buffer.writeShort(owner != null ? owner.pivotMode : -1);
        buffer.writeFloat(turnRate);
        buffer.writeByte(stage);
        buffer.writeFloat(jumpPower);
        buffer.writeBoolean(isGrounded);
        buffer.writeBoolean(isDying);
        buffer.writeBoolean(isFlying);
        buffer.writeByte(frameCount);
    }

    /**
     * Copies the numbers from the sprite's transform but sets owner to the sprite itself, not to
     * that transform's owner. animName, soundName and cooldown are not copied and keep their
     * previous values.
     */
    public final void copyFromActor(Node sprite) {
        Stats ss = sprite.transform;
        speedX = ss.speedX;
        speedY = ss.speedY;
        accel = ss.accel;
        friction = ss.friction;
        hp = ss.hp;
        maxHp = ss.maxHp;
        attackPower = ss.attackPower;
        defense = ss.defense;
        level = ss.level;
        owner = sprite;
        turnRate = ss.turnRate;
        stage = ss.stage;
        jumpPower = ss.jumpPower;
        isGrounded = ss.isGrounded;
        isFlying = ss.isFlying;
        isDying = ss.isDying;
        frameCount = ss.frameCount;
    }

    /**
     * Reads back the layout that writeTo produces, including the two strings, in the same order.
     */
    public final void readFrom(BinaryBuffer buffer) {
        speedX = Float.intBitsToFloat(buffer.readInt());
        speedY = Float.intBitsToFloat(buffer.readInt());
        accel = Float.intBitsToFloat(buffer.readInt());
        friction = Float.intBitsToFloat(buffer.readInt());
        hp = buffer.readShort();
        maxHp = buffer.readShort();
        attackPower = buffer.readShort();
        defense = buffer.readShort();
        level = buffer.readShort();
        animName = buffer.readString();
        soundName = buffer.readString();
        cooldown = buffer.readShort();
        // An owner index of -1 goes to Node.spriteAt in the same way as any other value.
        owner = Node.spriteAt(buffer.readShort());
        turnRate = Float.intBitsToFloat(buffer.readInt());
        stage = buffer.readUnsignedByte();
        jumpPower = Float.intBitsToFloat(buffer.readInt());
        isGrounded = buffer.readBoolean();
        isDying = buffer.readBoolean();
        isFlying = buffer.readBoolean();
        frameCount = buffer.readUnsignedByte();
    }
}
