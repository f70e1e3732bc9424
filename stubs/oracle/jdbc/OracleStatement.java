// Stand-in for the database maker's driver interface: a plain statement.
package oracle.jdbc;

import java.sql.Statement;

public interface OracleStatement extends Statement
{
}
