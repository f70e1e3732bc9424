// Example: plays the database's part for Pc2Dem.createDemBlocks on the stand-in database in stubs/,
// and prints the DEM blocks it fills from a file of x y z points.
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.util.Locale;

import oracle.spatial.util.Pc2Dem;
import oracle.spatial.util.Util;
import oracle.sql.STRUCT;

import standin.Database;

public class DemExample
{
  public static void main(String [] args) throws Exception
  {
    if (args.length != 7)
    {
      System.out.println("usage: DemExample POINTS ULX ULY LRX LRY RESOLUTION BLOCKSIZE");
      System.exit(1);
    }

    // points stays null when Util.readFile gives null, as it does for an empty file, or when
    // Util.convert finds no leading number; the check below then exits.
    double [] points = null;
    try
    {
      byte [] text = Util.readFile(args[0]);
      if (text != null)
        points = Util.convert(new String(text));
    }
    catch (IOException e)
    {
      System.out.println(e);
      System.exit(1);
    }
    if (points == null)
    {
      System.out.println(args[0] + " holds no numbers");
      System.exit(1);
    }

    double ulx = Double.parseDouble(args[1]);
    double uly = Double.parseDouble(args[2]);
    double lrx = Double.parseDouble(args[3]);
    double lry = Double.parseDouble(args[4]);
    double res = Double.parseDouble(args[5]);
    int size = Integer.parseInt(args[6]);
    // Blocks across are the raster width divided by the width one block covers (res * size),
    // rounded up so that a partial block at the edge counts; ulx 0, lrx 10, res 1, size 4 gives
    // ceil(2.5) = 3.
    long across = (long)Math.ceil((lrx - ulx) / (res * size));
    long down = (long)Math.ceil((uly - lry) / (res * size));

    // DEMDB must be registered before Util.connect reaches it by that name, and each block row is
    // added empty so that Pc2Dem has a row to fill.
    Database db = new Database("DEMDB", "Stand-in Database 1.0");
    for (long r = 0; r < down; r++)
      for (long c = 0; c < across; c++)
        db.addBlock("DEMO.DEM_RDT", 1, 0, r, c);

    Connection conn = Util.connect("localhost", "DEMDB", "1521", "demo", "demo", "thin", 0);
    System.out.println(Util.getDBVersion(conn));

    // Bounds go in as ulx, lry, lrx, uly, and the lower-case table name reaches DEMO.DEM_RDT
    // because unquoted names are upper-cased.
    Pc2Dem.createDemBlocks(new STRUCT(conn, points), "demo.dem_rdt", 1, 0, ulx, lry, lrx, uly,
                           1, 0, res, res, size, size);

    for (long r = 0; r < down; r++)
      for (long c = 0; c < across; c++)
      {
        System.out.println("block row " + r + ", column " + c + ":");
        // A filled block holds size * size big-endian doubles in row order.
        DataInputStream in =
          new DataInputStream(new ByteArrayInputStream(db.getBlock("DEMO.DEM_RDT", 1, 0, r, c)));
        for (int y = 0; y < size; y++)
        {
          StringBuilder line = new StringBuilder();
          for (int x = 0; x < size; x++)
          {
            double z = in.readDouble();
            // -Double.MAX_VALUE marks a pixel that no point fell in and prints as a dot.
            line.append(String.format(Locale.ROOT, "%8s",
                        z == -Double.MAX_VALUE ? "." : String.format(Locale.ROOT, "%.2f", z)));
          }
          System.out.println(line);
        }
      }
  }
}
