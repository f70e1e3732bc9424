// Test of Pc2Dem.createDemBlocks, run on the stand-in database as the database would call it.
package oracle.spatial.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.STRUCT;

import org.junit.jupiter.api.Test;

import standin.Database;

class Pc2DemTest
{
  private static final double M = -Double.MAX_VALUE;

  // 8-byte big-endian doubles, row by row
  private static double [] pixels(byte [] block)
  {
    double [] d = new double[block.length / 8];
    ByteBuffer.wrap(block).asDoubleBuffer().get(d);
    return d;
  }

  @Test
  void createDemBlocksKeepsTheHighestZOfEachPixel() throws Exception
  {
    Database db = new Database("DEMTEST", "Stand-in 1.0");
    for (long r = 0; r < 2; r++)
      for (long c = 0; c < 2; c++)
        db.addBlock("dem.rdt", 1, 0, r, c);
    db.addBlock("dem.rdt", 2, 0, 0, 0);
    db.addBlock("dem.rdt", 1, 1, 0, 0);
    Connection conn = Util.connect("localhost", "DEMTEST", "1521", "u", "p", "thin", 0);

    // Raster x 0..3.8, y 0.3..3; pixels 1 wide and 0.5 high; blocks 2 pixels wide and 3 high.
    // The two points at z 99 lie right of and below the raster, inside its last blocks. The point
    // at z 3 lies on the corner of all four blocks, on the right or bottom edge of three of them.
    STRUCT inp = new STRUCT(conn, new double [] {0.5, 2.9, 1,  0.6, 2.8, 5,  0.7, 2.9, 2,
                                                 3.5, 2.2, 7,  1.5, 0.4, 9,  2.5, 1.2, 4,
                                                 3.9, 2.2, 99,  1.5, 0.2, 99,  2, 1.5, 3});
    Pc2Dem.createDemBlocks(inp, "dem.rdt", 1, 0, 0, 0.3, 3.8, 3, 1, 0, 0.5, 1, 3, 2);

    assertArrayEquals(new double [] {5, M, M, M, M, 3}, pixels(db.getBlock("DEM.RDT", 1, 0, 0, 0)));
    assertArrayEquals(new double [] {M, M, M, 7, 3, M}, pixels(db.getBlock("DEM.RDT", 1, 0, 0, 1)));
    assertArrayEquals(new double [] {M, 3, M, M, M, 9}, pixels(db.getBlock("DEM.RDT", 1, 0, 1, 0)));
    assertArrayEquals(new double [] {4, M, M, M, M, M}, pixels(db.getBlock("DEM.RDT", 1, 0, 1, 1)));
    assertEquals(0, db.getBlock("DEM.RDT", 2, 0, 0, 0).length);
    assertEquals(0, db.getBlock("DEM.RDT", 1, 1, 0, 0).length);

    assertThrows(SQLException.class,
                 () -> Pc2Dem.createDemBlocks(inp, "dem.none", 1, 0, 0, 0.3, 3.8, 3, 1, 0, 0.5, 1, 3, 2));
  }
}
