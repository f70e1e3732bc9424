// Stand-in for the database maker's object type: a point cloud as the database hands it to a routine.
package oracle.sql;

import java.sql.Connection;

public class STRUCT
{
  private final Connection conn;
  private final double [] points;

  /**
   * points holds x, y, z triples; conn is the connection the cloud came from.
   */
  public STRUCT(Connection conn, double [] points)
  {
    this.conn = conn;
    this.points = points;
  }

  public Connection getInternalConnection()
  {
    return conn;
  }

  public double [] getPoints()
  {
    return points;
  }
}
