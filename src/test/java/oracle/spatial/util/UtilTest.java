// Tests of the jobs of Util: parsing, shapes, files, the screen, URLs, connections and SQL names.
package oracle.spatial.util;

import static java.awt.geom.PathIterator.SEG_CLOSE;
import static java.awt.geom.PathIterator.SEG_LINETO;
import static java.awt.geom.PathIterator.SEG_MOVETO;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OracleDriver;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Database;

class UtilTest
{
  @Test
  void convertReadsNumbersUpToTheFirstNonNumber()
  {
    // Commas, semicolons, spaces and newlines all separate numbers, and parsing stops at "x", so
    // the 5 after it is never read.
    assertArrayEquals(new double [] {1, 2.5, -3, 4}, Util.convert(" 1,2.5;-3\n 4 x 5"));
    assertArrayEquals(new double [] {1, 2, 3}, Util.convert("1,2,3"));
    // A leading non-number gives null rather than an empty array.
    assertNull(Util.convert("x 1"));
  }

  @Test
  void splitByDropsEmptyPieces()
  {
    // Each character of the second argument is a separator, and leading, trailing or doubled
    // separators yield no empty strings.
    assertEquals(List.of("a", "b", "c"), Util.splitBy(",a,,b;c;", ",;"));
  }

  @Test
  void getShapeClosesThePathOnlyWhenAsked()
  {
    // Seven numbers give three x,y pairs; the odd trailing 9 adds no point, as the three-point
    // segment lists below show.
    double [] d = {0, 0, 4, 0, 4, 3, 9};
    Shape closed = Util.getShape(d, true);
    assertEquals(new Rectangle2D.Double(0, 0, 4, 3), closed.getBounds2D());
    assertEquals(List.of(SEG_MOVETO, SEG_LINETO, SEG_LINETO, SEG_CLOSE), segments(closed));
    assertEquals(List.of(SEG_MOVETO, SEG_LINETO, SEG_LINETO), segments(Util.getShape(d, false)));
  }

  /**
   * A fresh six-slot array is passed for each segment because currentSegment writes up to three
   * coordinate pairs into it.
   */
  private static List<Integer> segments(Shape s)
  {
    List<Integer> kinds = new ArrayList<>();
    for (PathIterator it = s.getPathIterator(null); !it.isDone(); it.next())
      kinds.add(it.currentSegment(new double[6]));
    return kinds;
  }

  @Test
  void mbrBoundsAllPairs()
  {
    // For the pairs (3,7), (-1,2) and (5,4), x spans -1 to 5 (width 6) and y spans 2 to 7 (height
    // 5).
    assertEquals(new Rectangle2D.Double(-1, 2, 6, 5), Util.mbr(new double [] {3, 7, -1, 2, 5, 4}));
    // A single point gives a zero-sized rectangle at that point.
    assertEquals(new Rectangle2D.Double(3, 7, 0, 0), Util.mbr(new double [] {3, 7}));
  }

  @Test
  void readFileReadsWholeFiles(@TempDir Path dir) throws Exception
  {
    // An empty file gives null, not a zero-length array.
    Path empty = Files.createFile(dir.resolve("empty"));
    assertNull(Util.readFile(empty.toString()));
    for (int size : new int [] {4096, 5000})
    {
      byte [] data = new byte[size];
      // Byte values cycle every 251 bytes, so a chunk read to the wrong place would not match the
      // expected array.
      for (int i = 0; i < size; i++)
        data[i] = (byte)(i % 251);
      Path f = Files.write(dir.resolve("f" + size), data);
      assertArrayEquals(data, Util.readFile(f.toString()));
    }
  }

  @Test
  void centerPlacesTheComponentInTheMiddleOfTheScreen()
  {
    Canvas c = new Canvas();
    c.setSize(100, 50);
    Util.center(c);
    Dimension s = Toolkit.getDefaultToolkit().getScreenSize();
    // The expected location is the screen width less the component width, halved, and the same for
    // height; a 1920x1080 screen gives (910, 515).
    assertEquals(new Point((s.width - 100)/2, (s.height - 50)/2), c.getLocation());
  }

  @Test
  void getConnStrBuildsTheUrlOfEachType()
  {
    String oci = "jdbc:oracle:oci8:@(DESCRIPTION = (ADDRESS_LIST = (ADDRESS = (PROTOCOL = TCP)" +
                 "(HOST = h)(PORT = 1521)))(CONNECT_DATA = (SID = db)))";
    // The type is matched regardless of case.
    assertEquals("jdbc:oracle:thin:@h:1521:db", Util.getConnStr("THIN", "h", "1521", "db"));
    assertEquals(oci, Util.getConnStr("oci8", "h", "1521", "db"));
    assertEquals(oci, Util.getConnStr("oci", "h", "1521", "db"));
    // The type "default", and thin with an empty host, give the bare oci8 URL with no address.
    assertEquals("jdbc:oracle:oci8:@", Util.getConnStr("default", "h", "1521", "db"));
    assertEquals("jdbc:oracle:oci8:@", Util.getConnStr("thin", "", "1521", "db"));
    // kprb and unknown types give null.
    assertNull(Util.getConnStr("kprb", "h", "1521", "db"));
    assertNull(Util.getConnStr("other", "h", "1521", "db"));
  }

  @Test
  void connectFallsBackAndGivesNullWhenAllFail()
  {
    // Constructing the Database registers CONNDB for the driver, so the object need not be kept.
    new Database("CONNDB", "Stand-in 1.0");
    // oci8 and kprb also reach the database, so connect must try another way when its first
    // attempt fails: the driver throws for oci URLs, and getConnStr gives null for kprb.
    for (String type : new String [] {"thin", "oci8", "kprb"})
      assertEquals("Stand-in 1.0",
                   Util.getDBVersion(Util.connect("localhost", "CONNDB", "1521", "u", "p", type, 0)), type);
    // With no database named NODB, every attempt fails and connect returns null instead of
    // throwing.
    assertNull(Util.connect("localhost", "NODB", "1521", "u", "p", "thin", 0));
  }

  @Test
  void versionsAndThePre9iCheck()
  {
    Map<String, Boolean> banners = Map.of("Oracle8i Release 8.1.7", true, "Oracle9i Release 9.2", false,
                                          "Oracle7 Server", true, "Stand-in 1.0", false);
    banners.forEach((banner, pre9i) -> {
      // Each banner gets its own database name, so the connection reports that banner.
      new Database("V" + banner, banner);
      Connection c = Util.connect("localhost", "V" + banner, "1521", "u", "p", "thin", 0);
      assertEquals(OracleDriver.VERSION, Util.getJDBCDriverVersion(c));
      assertEquals(pre9i, Util.isPre9i(c), banner);
    });
  }

  @Test
  void isGeodeticAtTheBounds()
  {
    // The geodetic range is checked at both ends: 1 and 32767 pass, while 0 and 32768 fail.
    assertFalse(Util.isGeodetic(0));
    assertTrue(Util.isGeodetic(1));
    assertTrue(Util.isGeodetic(32767));
    assertFalse(Util.isGeodetic(32768));
  }

  @Test
  void checkSQLNameChecksLengthAndCharacters() throws SQLException
  {
    // The name comes back unchanged, spaces included; it is 10 characters with the spaces and 8
    // without, and passes a limit of 9, while the 9-character a_b#$.c9x fails a limit of 8.
    assertEquals(" a_b#$.c9 ", Util.checkSQLName(" a_b#$.c9 ", 9));
    assertNull(Util.checkSQLName(null, 9));
    assertThrows(SQLException.class, () -> Util.checkSQLName("a_b#$.c9x", 8));
    // A hyphen is rejected, while _, #, $ and . pass above.
    assertThrows(SQLException.class, () -> Util.checkSQLName("a-b", 9));
  }

  @Test
  void serverChecksAndQuotesNames() throws SQLException
  {
    new Database("NAMEDB", "Stand-in 1.0");
    Connection c = Util.connect("localhost", "NAMEDB", "1521", "u", "p", "thin", 0);
    // A valid qualified name comes back as given, with its quotes and case kept.
    assertEquals("owner.\"Rdt Tab\"", Util.qualifiedSQLName(c, "owner.\"Rdt Tab\""));
    // A part that starts with a digit makes the server check throw SQLException.
    assertThrows(SQLException.class, () -> Util.qualifiedSQLName(c, "owner.1tab"));
    assertNull(Util.qualifiedSQLName(c, null));
    // Each unquoted part of a table name is upper-cased and quoted separately, while a column name
    // is quoted whole, dot included.
    assertEquals("\"OWNER\".\"RDT_TAB\"", Util.enquoteTableName(c, "owner.rdt_tab"));
    assertEquals("\"A.B\"", Util.enquoteColumnName(c, "a.b"));
  }
}
