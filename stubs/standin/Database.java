// Stand-in for the database server: an in-memory database of raster data tables whose connections
// (java.lang.reflect.Proxy) answer only the statements that Util and Pc2Dem send.
package standin;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleDriver;
import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.STRUCT;

public class Database
{
  private static final Map<String, Database> databases = new HashMap<>();

  private static final Pattern BLOCK_QUERY = Pattern.compile(
    "select\\s+rowblocknumber,\\s*columnblocknumber,\\s*rasterblock\\s+from\\s+(\\S+)\\s+" +
    "where\\s+rasterid\\s*=\\s*(\\d+)\\s+and\\s+pyramidlevel\\s*=\\s*(\\d+)\\s+" +
    "order\\s+by\\s+rowblocknumber,\\s*columnblocknumber", Pattern.CASE_INSENSITIVE);

  // A simple identifier, or anything but a double quote within double quotes.
  private static final String PART = "([A-Za-z][A-Za-z0-9_$#]*|\"[^\"]+\")";

  private final String banner;

  // Table name -> rows, keyed by (rasterid, pyramidlevel, rowblocknumber, columnblocknumber).
  private final Map<String, Map<List<Long>, byte []>> tables = new HashMap<>();

  private interface Handler
  {
    Object answer(String member, Object [] args) throws Exception;
  }

  /**
   * Makes an empty database and registers it under name, where the stand-in driver finds it.
   */
  public Database(String name, String banner)
  {
    this.banner = banner;
    databases.put(name, this);
  }

  public static Connection connect(String name) throws SQLException
  {
    Database db = databases.get(name);
    if (db == null)
      throw new SQLException("No database named " + name);
    return (Connection)proxy(OracleConnection.class, db::connection);
  }

  /**
   * Adds a row holding an empty block, making the raster data table when it is new.
   */
  public void addBlock(String table, long rasterId, long level, long row, long col)
  {
    tables.computeIfAbsent(resolve(table), t -> new HashMap<>())
          .put(List.of(rasterId, level, row, col), new byte[0]);
  }

  public byte [] getBlock(String table, long rasterId, long level, long row, long col)
  {
    return tables.get(resolve(table)).get(List.of(rasterId, level, row, col));
  }

  // A double-quoted part keeps its case, an unquoted part is upper-cased.
  private static String resolve(String name)
  {
    return Arrays.stream(name.split("\\."))
      .map(p -> p.startsWith("\"") ? p.substring(1, p.length()-1) : p.toUpperCase())
      .collect(Collectors.joining("."));
  }

  private static Object proxy(Class<?> type, Handler h)
  {
    return Proxy.newProxyInstance(Database.class.getClassLoader(), new Class<?> [] {type},
                                  (p, m, a) -> h.answer(m.getName(), a));
  }

  private static SQLException unsupported(String what)
  {
    return new SQLException("Not supported by the stand-in database: " + what);
  }

  private Object connection(String member, Object [] a) throws SQLException
  {
    switch (member)
    {
      // These three calls do nothing here, where a real connection would apply them, and members
      // that are not listed throw SQLException.
      case "setDefaultRowPrefetch":
      case "setAutoCommit":
      case "close":
        return null;
      case "getMetaData":
        // Only the driver and product versions are answered; any other metadata member throws
        // SQLException, unlike a real driver's metadata.
        return proxy(DatabaseMetaData.class, (m, x) -> {
          if (m.equals("getDriverVersion"))
            return OracleDriver.VERSION;
          if (m.equals("getDatabaseProductVersion"))
            return banner;
          throw unsupported(m);
        });
      case "prepareCall":
        return call((String)a[0]);
      case "prepareStatement":
        // Only statements that call sdo_pc_pkg.clip_pc can be prepared, and the clip is done here
        // as a plain x-y range test over the bound points rather than by the server.
        if (((String)a[0]).contains("sdo_pc_pkg.clip_pc"))
          return pointQuery((String)a[0]);
        throw unsupported((String)a[0]);
      case "createStatement":
        // Only the two-argument form, which takes the result set type and concurrency, gives a
        // statement; the no-argument form throws here, unlike JDBC.
        if ((a != null) && (a.length == 2))
          return proxy(Statement.class, (m, x) -> {
            if (m.equals("executeQuery"))
              return blockQuery((String)x[0]);
            if (m.equals("close"))
              return null;
            throw unsupported(m);
          });
    }
    throw unsupported(member);
  }

  // The two SYS.DBMS_ASSERT blocks of Util.
  private static Object call(String sql) throws SQLException
  {
    boolean enquote = sql.contains("SYS.DBMS_ASSERT.ENQUOTE_NAME(?, true)");
    if (!enquote && !sql.contains("SYS.DBMS_ASSERT.qualified_sql_name(?)"))
      throw unsupported(sql);

    String [] value = new String[1];
    return proxy(CallableStatement.class, (m, a) -> {
      switch (m)
      {
        case "registerOutParameter":
        case "close":
          return null;
        case "setString":
          value[0] = (String)a[1];
          return null;
        case "execute":
          if (enquote)
            value[0] = (value[0].length() > 1 && value[0].startsWith("\"") && value[0].endsWith("\"")) ?
                       value[0] : "\"" + value[0].toUpperCase() + "\"";
          else if (!value[0].matches(PART + "(\\." + PART + ")*"))
            throw new SQLException("Invalid qualified SQL name: " + value[0]);
          return false;
        case "getString":
          return value[0];
      }
      throw unsupported(m);
    });
  }

  // The clip query of Pc2Dem: the points of the bound cloud within [xmin, xmax] x [ymin, ymax].
  private static Object pointQuery(String sql)
  {
    List<String> names = new ArrayList<>();
    Matcher n = Pattern.compile(":(\\w+)").matcher(sql);
    while (n.find())
      names.add(n.group(1));

    Map<String, Object> binds = new HashMap<>();
    return proxy(OraclePreparedStatement.class, (m, a) -> {
      switch (m)
      {
        case "setSTRUCT":
        case "setLong":
        case "setDouble":
          binds.put(names.get((Integer)a[0] - 1), a[1]);
          return null;
        case "close":
          return null;
        case "executeQuery":
          double [] p = ((STRUCT)binds.get("inp")).getPoints();
          double xmin = (Double)binds.get("xmin"), xmax = (Double)binds.get("xmax");
          double ymin = (Double)binds.get("ymin"), ymax = (Double)binds.get("ymax");
          List<double []> rows = new ArrayList<>();
          for (int i = 0; i + 2 < p.length; i += 3)
            if ((p[i] >= xmin) && (p[i] <= xmax) && (p[i+1] >= ymin) && (p[i+1] <= ymax))
              rows.add(new double [] {p[i], p[i+1], p[i+2]});

          int [] at = {-1};
          return proxy(ResultSet.class, (r, x) -> {
            switch (r)
            {
              case "next":
                return ++at[0] < rows.size();
              case "getDouble":
                return rows.get(at[0])[(Integer)x[0] - 1];
              case "close":
                return null;
            }
            throw unsupported(r);
          });
      }
      throw unsupported(m);
    });
  }

  // The block query of Pc2Dem, on an updatable cursor that replaces each row's block.
  private Object blockQuery(String sql) throws SQLException
  {
    Matcher q = BLOCK_QUERY.matcher(sql.trim());
    if (!q.matches())
      throw unsupported(sql);
    Map<List<Long>, byte []> table = tables.get(resolve(q.group(1)));
    if (table == null)
      throw new SQLException("Table or view does not exist: " + q.group(1));

    long id = Long.parseLong(q.group(2));
    long level = Long.parseLong(q.group(3));
    List<List<Long>> rows = table.keySet().stream()
      .filter(k -> (k.get(0) == id) && (k.get(1) == level))
      .sorted(Comparator.<List<Long>>comparingLong(k -> k.get(2)).thenComparingLong(k -> k.get(3)))
      .collect(Collectors.toList());

    int [] at = {-1};
    byte [][] block = new byte[1][];
    return proxy(ResultSet.class, (m, a) -> {
      switch (m)
      {
        case "next":
          return ++at[0] < rows.size();
        case "getLong":
          // columns 1 and 2 are the row and column block numbers
          return rows.get(at[0]).get((Integer)a[0] + 1);
        // The stream is read to its end and any length argument is ignored, whereas JDBC's
        // three-argument updateBlob reads only that many bytes.
        case "updateBlob":
          block[0] = ((InputStream)a[1]).readAllBytes();
          return null;
        case "updateRow":
          table.put(rows.get(at[0]), block[0]);
          return null;
        case "close":
          return null;
      }
      throw unsupported(m);
    });
  }
}
