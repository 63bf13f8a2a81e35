package app.archive;

/**
 * OpenGL matrices operations.
 */
public final class Matrix {

    /**
     * Set default model matrix.
     * @param m matrix
     */
    public final static void setDefault(final float[] m) {
        // Clears indices 0 to 14; index 15 is set below.
        for (int i = 0; i < 15; i++)
            m[i] = 0;
        // Column-major 2D mapping. x' = 0.00625x - 1 sends x 0..320 to -1..1, and y' = 1 - y/120
        // sends y 0..240 to 1..-1.
        m[0] = 0.00625F;
        m[5] = -0.008333334F;
        m[10] = -2.0F;
        m[12] = -1.0F;
        m[13] = 1.0F;
        m[14] = -1.0F;
        m[15] = 1.0F;
    }

    /**
     * Set projection matrix.
     * @param m matrix
     * @param left left clip plane
     * @param right right clip plane
     * @param bottom bottom clip plane
     * @param top top clip plane
     */
    public final static void setOrtho(final float[] m, final float left, final float right, final float bottom, final float top) {
        float width = right - left;
        float height = top - bottom;
        float left2 = (right + left) / width;
        float top2 = (top + bottom) / height;
        for (int i = 0; i < 16; i++)
            m[i] = 0;
        m[0] = 2.0F / width;
        m[5] = 2.0F / height;
        m[10] = -1.0004001F;
        m[8] = left2;
        m[9] = top2;
        m[14] = -2.0004F;
        // m[11] = -1 copies -z into w, giving a frustum with near plane 1: m[0] = 2/width,
        // -(5001/4999) = -1.0004001, -2*5000/4999 = -2.0004.
        m[11] = -1.0F;
    }

    /**
     * Matrices multiplication.
     * @param out resulting matrix
     * @param m1 left multiplier
     * @param m2 right multiplier
     */
    public static void multiply(final float[] out, final float[] m1, final float[] m2)
	{
		// Column-major, out = m1 x m2. Each row of m1 is cached before out is written, so out may
		// be m1 but must not be m2.
		for (int i = 0; i < 4; i++)
		{
			float m_i0 = m1[(i + 0)];
			float m_i1 = m1[(i + 4)];
			float m_i2 = m1[(i + 8)];
			float m_i3 = m1[(i + 12)];
			out[(i + 0)] = (m2[0] * m_i0 + m2[1] * m_i1 + m2[2] * m_i2 + m2[3] * m_i3);
			out[(i + 4)] = (m2[4] * m_i0 + m2[5] * m_i1 + m2[6] * m_i2 + m2[7] * m_i3);
			out[(i + 8)] = (m2[8] * m_i0 + m2[9] * m_i1 + m2[10] * m_i2 + m2[11] * m_i3);
			out[(i + 12)] = (m_i0 * m2[12] + m_i1 * m2[13] + m2[14] * m_i2 + m2[15] * m_i3);
		}
	}
}
