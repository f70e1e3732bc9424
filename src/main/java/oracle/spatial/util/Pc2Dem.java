package oracle.spatial.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.STRUCT;

/**
 * Builds the level-0 blocks of a DEM raster from a point cloud. Each block clips the cloud to its
 * own extent and stores the highest Z per pixel in its BLOB.
 */
public class Pc2Dem
{

  public Pc2Dem() {
    
  }

  /**
   * Every existing level-0 row of the raster in rdtTableName is overwritten in place. No rows are
   * inserted, so the block rows must already exist, and nothing is committed here.
   */
  public static void createDemBlocks( STRUCT inp,                       /* Input point cloud */
                                      String rdtTableName,              /* Raster Data Table to store DEM blocks */
                                      long srdRdtId,                    /* The raster data ID the DEM will belong to. */
                                      long srdSrid,                     /* The SRID used for the clip query geometry */
                                      double srdUpperLeftX,             /* The left X of the destination raster */
                                      double srdLowerRightY,            /* The lower Y of the destination raster */
                                      double srdLowerRightX,            /* The right X of the destination raster */
                                      double srdUpperLeftY,             /* The upper Y of the destination raster */
                                      long srdBandNumber,               /* Not used */
                                      long srdEpsgCode,                 /* Not used */
                                      double srdPixelResolutionY,       /* The vertical resolution of each DEM pixel */
                                      double srdPixelResolutionX,       /* The horizontal resolution of each DEM pixel */
                                      int srdDemRasterBlockHeight,      /* The number of DEM pixels vertically within each block */
                                      int srdDemRasterBlockWidth )      /* The number of DEM pixels horizontally within each block */
    throws IOException, SQLException
  {
    double dLLX = srdUpperLeftX;
    double dLLY = srdLowerRightY;
    double dURX = srdLowerRightX;
    double dURY = srdUpperLeftY;

    // Indexed [column][row]. It is reused for every block and reset before each one.
    double[][] surface = new double[srdDemRasterBlockWidth][srdDemRasterBlockHeight];

    StringBuffer sql = new StringBuffer();
    sql.append( "select\n" );
    sql.append( "  query_points.x,\n" );
    sql.append( "  query_points.y,\n" );
    sql.append( "  query_points.z\n" );
    sql.append( "from\n" );
    sql.append( "  table(\n" );
    sql.append( "    sdo_pc_pkg.clip_pc(\n" );
    sql.append( "      inp           => :inp,\n" );
    sql.append( "      ind_dim_qry   => sdo_geometry(\n" );
    sql.append( "                         2003,\n" );    
    sql.append( "                         :srid,\n" );
    sql.append( "                         null,\n" );
    sql.append( "                         sdo_elem_info_array(1, 1003, 3),\n" );
    sql.append( "                         sdo_ordinate_array(:xmin, :ymin, :xmax, :ymax)),\n" );
    sql.append( "      other_dim_qry => null,\n" );
    sql.append( "      qry_min_res   => 1,\n" );    
    sql.append( "      qry_max_res   => 1)) query_blocks,\n" );
    sql.append( "  table(\n" );
    sql.append( "    sdo_util.getvertices(\n" );
    sql.append( "      geometry => sdo_pc_pkg.to_geometry(\n" );
    sql.append( "                    pts        => query_blocks.points,\n" );
    sql.append( "                    num_pts    => query_blocks.num_points,\n" );
    sql.append( "                    pc_tot_dim => 3,\n" );
    sql.append( "                    srid       => null))) query_points" );

    OracleConnection conn = (OracleConnection)inp.getInternalConnection(); 
    OraclePreparedStatement qryPntClcl = 
      (OraclePreparedStatement)conn.prepareStatement( sql.toString() );

    Statement stBlocks = null;

    try
    {
      sql = new StringBuffer();
      sql.append( "select\n" );
      sql.append( "  rowblocknumber,\n" );
      sql.append( "  columnblocknumber,\n" );
      sql.append( "  rasterblock\n" );
      sql.append( "from\n" );
      // Only the table name is quoted; the raster id goes in as a numeric literal.
      sql.append( "  " + Util.enquoteTableName( conn, rdtTableName ) + "\n" );
      sql.append( "where\n" );
      sql.append( "  rasterid = " + srdRdtId + " and\n" );
      sql.append( "  pyramidlevel = 0\n" );
      sql.append( "order by\n" );
      sql.append( "  rowblocknumber,\n" );
      sql.append( "  columnblocknumber" );

      // A scroll-sensitive, updatable cursor lets each block's BLOB be replaced in place through
      // updateRow.
      stBlocks = conn.createStatement( ResultSet.TYPE_SCROLL_SENSITIVE,
                                       ResultSet.CONCUR_UPDATABLE        );
    
      ResultSet rsBlocks = stBlocks.executeQuery( sql.toString() );

      // Binding is by position in order of appearance: :inp 1, :srid 2, :xmin 3, :ymin 4, :xmax 5,
      // :ymax 6. The cloud and SRID are the same for every block, so they are bound once.
      qryPntClcl.setSTRUCT( 1, inp );
      qryPntClcl.setLong( 2, srdSrid );

      while( rsBlocks.next() )
      {
        // Block numbers in the table are zero-based; the +1 here is undone by the -1 in the extent
        // formulas below.
        long lCurdDemRasterBlockRow = ( rsBlocks.getLong( 1 ) + 1 );
        long lCurdDemRasterBlockCol = ( rsBlocks.getLong( 2 ) + 1 );

        // Example: block column 2, width 256 pixels and X resolution 0.5 give X from dLLX + 256 to
        // dLLX + 384.
        double dCurdDemRasterBlockLLX = 
          dLLX + ( ( lCurdDemRasterBlockCol - 1 ) * srdDemRasterBlockWidth  * srdPixelResolutionX );

        // Y decreases as the row number grows, so this value is the block's top edge and
        // dCurdDemRasterBlockLLY below is its bottom edge.
        double dCurdDemRasterBlockURY =
          dURY - ( ( lCurdDemRasterBlockRow - 1 ) * srdDemRasterBlockHeight * srdPixelResolutionY );

        double dCurdDemRasterBlockURX =
          dLLX + ( ( lCurdDemRasterBlockCol - 0 ) * srdDemRasterBlockWidth  * srdPixelResolutionX );

        double dCurdDemRasterBlockLLY =
          dURY - ( ( lCurdDemRasterBlockRow - 0 ) * srdDemRasterBlockHeight * srdPixelResolutionY );

        int xCurd, yCurd;
        for( yCurd = 0; yCurd < srdDemRasterBlockHeight; yCurd++ )
        {
          for( xCurd = 0; xCurd < srdDemRasterBlockWidth; xCurd++ )
          {
            // Pixels that receive no point keep this value in the written block.
            surface[xCurd][yCurd] = -Double.MAX_VALUE;
          }
        }

        qryPntClcl.setDouble( 3, dCurdDemRasterBlockLLX );
        // Bottom edge of the query box, raised to the raster's lower Y so the last block row does
        // not query below the raster.
        qryPntClcl.setDouble( 4, ( dCurdDemRasterBlockLLY >= dLLY ? dCurdDemRasterBlockLLY : dLLY ) );
        // Right edge of the query box, clipped the same way to the raster's right X.
        qryPntClcl.setDouble( 5, ( dCurdDemRasterBlockURX <= dURX ? dCurdDemRasterBlockURX : dURX ) );
        qryPntClcl.setDouble( 6, dCurdDemRasterBlockURY );

        ResultSet rsPnts = qryPntClcl.executeQuery();

        int pixelColumn = 0;
        int pixelRow = 0;
        int iMinPixelCol = 1000000;
        int iMaxPixelCol = -1000000;
        int iMinPixelRow = 1000000;
        int iMaxPixelRow = -1000000;

        int nPnts = 0;
        while( rsPnts.next() )
        {
          double x = rsPnts.getDouble( 1 );
          double y = rsPnts.getDouble( 2 );
          double z = rsPnts.getDouble( 3 );

          // These pixel indices are global to the whole raster, counted from its left X and top Y.
          pixelColumn = (int) Math.floor( ( ( x - dLLX ) / srdPixelResolutionX ) );
          pixelRow    = (int) Math.floor( ( ( dURY - y ) / srdPixelResolutionY ) );

          if( pixelColumn < iMinPixelCol )
          {
            iMinPixelCol = pixelColumn;
          }

          if( pixelColumn > iMaxPixelCol )
          {
            iMaxPixelCol = pixelColumn;
          }

          if( pixelRow < iMinPixelRow )
          {
            iMinPixelRow = pixelRow;
          }

          if( pixelRow > iMaxPixelRow )
          {
            iMaxPixelRow = pixelRow;
          }

          // Turns the global index into a position within the block. Example: an X offset of 300 at
          // resolution 0.5 is column 600, and in block column 2 of 256 pixels 600 - 512 = 88. A
          // point that the clip returns on the block's right or bottom edge, or just outside it by
          // rounding, goes to the nearest pixel of the block.
          pixelColumn = (int) Math.min( Math.max( pixelColumn - ( lCurdDemRasterBlockCol - 1 ) * srdDemRasterBlockWidth, 0 ),
                                        srdDemRasterBlockWidth - 1 );
          pixelRow    = (int) Math.min( Math.max( pixelRow - ( lCurdDemRasterBlockRow - 1 ) * srdDemRasterBlockHeight, 0 ),
                                        srdDemRasterBlockHeight - 1 );
        
          nPnts++;

          // keep the highest elevation per pixel
          if( z > surface[pixelColumn][pixelRow] )
          {
            surface[pixelColumn][pixelRow] = z;
          }
        }

        rsPnts.close();

        ByteArrayOutputStream baos = new ByteArrayOutputStream( 1024 );
        DataOutputStream dos = new DataOutputStream( baos );
        int xTmp, yTmp;

        // Rows are the outer loop, so the BLOB is row-major with 8 big-endian bytes per pixel,
        // width*height*8 bytes per block.
        for( yTmp = 0; yTmp < srdDemRasterBlockHeight; yTmp++ )
        {
          for( xTmp = 0; xTmp < srdDemRasterBlockWidth; xTmp++ )
          {
            dos.writeDouble( surface[xTmp][yTmp] );
          }
        }

        dos.close();
        baos.close();

        ByteArrayInputStream bais = new ByteArrayInputStream( baos.toByteArray() );

        // Replaces the whole block BLOB of the current row.
        rsBlocks.updateBlob( 3, bais);
        rsBlocks.updateRow();
      }

      rsBlocks.close();
    }
    finally
    {
      // Closing a statement also closes its result set, when an error is thrown too.
      if( stBlocks != null )
      {
        stBlocks.close();
      }
      qryPntClcl.close();
    }
  }
}
