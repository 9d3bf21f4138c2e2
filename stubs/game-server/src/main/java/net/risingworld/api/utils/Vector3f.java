// Stand-in for the game server's position type.
package net.risingworld.api.utils;

/**
 * Immutable coordinates; toString prints "x, y, z" without brackets.
 */
public class Vector3f {
    public final float x;
    public final float y;
    public final float z;

    public Vector3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public String toString() {
        return x + ", " + y + ", " + z;
    }
}
