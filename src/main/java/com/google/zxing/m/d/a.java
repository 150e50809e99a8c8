package com.google.zxing.m.d;

/**
 * A matrix of byte values, stored row by row.
 */
public final class a {

	/**
	 * Indexed as [row][column], that is [y][x]; every accessor below keeps that order.
	 */
	private final byte[][] a;
	private final int b;
	private final int c;
	
	
	public a(int iWidth, int iHeight) {
        a = new byte[iHeight][iWidth];
        b = iWidth;
        c = iHeight;
    }

    public void a(byte value) {
        for (int y = 0; y < c; ++y) {
          for (int x = 0; x < b; ++x) {
        	  a[y][x] = value;
          }
        }
      }
    
    /**
     * @param x The horizontal component (i.e. which column)
     * @param y The vertical component (i.e. which row)
     * @return value of given bit in matrix
     */
    public byte b(int x, int y) {
      return a[y][x];
    }
    
    /**
     * Returns the backing array itself, so writes through it change this matrix.
     */
    public byte[][] c () {
        return a;
      }
    
    public int d() {
        return c;
      }
    public int e() {
        return b;
      }
    public void f(int x, int y, int value) {
        a[y][x] = (byte) value;
      }
    public void g(int x, int y, boolean value) {
        // Stores 1 for true and 0 for false, the two values toString prints as digits.
        a[y][x] = (byte) (value ? 1 : 0);
      }
 

    /**
     * @return a string representation of the bit matrix
     */
    @Override
    public String toString() {
      int height = c;
      int width = b;
      StringBuilder result = new StringBuilder(width * 2 * height + 2);
      for (int y = 0; y < height; y++) {
    	  for (int x = 0; x< width ; x++) {
        final byte a1 = a[y][x];
    	      switch (a1) {
              case 0:
                  result.append(" 0");
                  break;
              case 1:
                  result.append(" 1");
                  break;
              // Any value other than 0 or 1 prints as two spaces, so a 3-wide row always takes 6
              // characters.
              default:
                  result.append("  ");
          }
        } 
        result.append('\n');
      }
      return result.toString();
    }
}
