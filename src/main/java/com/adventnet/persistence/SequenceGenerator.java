package com.adventnet.persistence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;

/**
 * Hands out generated values. Sequences live in SeqGenState (SEQNAME, CURRENTBATCHEND); a generator
 * reserves BATCH values at a time by raising CURRENTBATCHEND and hands out the values above the old
 * end. A batch starts past both that end and the current maximum of the generated column, and is
 * given up once the column holds a value at or above its next one (an id written without the
 * generator, as OpUtilsPostProcessor writes UVHValues' MAX+1).
 */
final class SequenceGenerator
{
    static final int BATCH = 300;

    /** Generator name to {next value, last reserved value}. */
    private static final Map<String, long[]> BATCHES = new HashMap<String, long[]>();

    /**
     * Forgets the reserved batches; the next value of each generator reserves a new batch.
     */
    static synchronized void reset()
    {
        BATCHES.clear();
    }

    /**
     * Synchronized together with reset, so a batch is never cleared while a value is taken from
     * it. The stored array is the one advanced by the post-increment.
     */
    static synchronized long next(String generatorName, String tableName, String columnName) throws DataAccessException
    {
        // The column's maximum is queried on every call, so each value is checked against ids
        // written without the generator. With no batch yet (null), a new one is reserved.
        long[] batch = reserve(generatorName, tableName, columnName, BATCHES.get(generatorName));
        BATCHES.put(generatorName, batch);
        return batch[0]++;
    }

    /**
     * Returns the batch when it has a value left above the column's maximum, else a new one.
     */
    private static long[] reserve(String generatorName, String tableName, String columnName, long[] batch) throws DataAccessException
    {
        Connection connection = null;
        try
        {
            RelationalAPI api = RelationalAPI.getInstance();
            SQLGenerator generator = api.getDBAdapter().getSQLGenerator();
            String seqTable = generator.getDBSpecificTableName("SeqGenState");
            String seqName = generator.getDBSpecificColumnName("SEQNAME");
            String batchEnd = generator.getDBSpecificColumnName("CURRENTBATCHEND");
            connection = api.getConnection();
            Long max = queryLong(connection, "SELECT MAX(" + generator.getDBSpecificColumnName(columnName) + ") FROM "
                + generator.getDBSpecificTableName(tableName), null);
            // The batch is kept only while it has values left and its next value is above the
            // column's maximum. For example, batch {12, 20} with MAX 15 is given up and a new
            // batch is reserved.
            if (batch != null && batch[0] <= batch[1] && (max == null || batch[0] > max))
            {
                return batch;
            }
            Long end = queryLong(connection, "SELECT " + batchEnd + " FROM " + seqTable + " WHERE " + seqName + " = ?", generatorName);
            // COUNT tells a missing SeqGenState row apart from one whose CURRENTBATCHEND is NULL.
            // Only a missing row is inserted.
            boolean missing = end == null && queryLong(connection, "SELECT COUNT(*) FROM " + seqTable + " WHERE " + seqName + " = ?", generatorName) == 0L;
            // The new batch starts past the larger of the stored end and the column's maximum. For
            // example, end 300 and MAX 450 give values 451 to 750, and 750 is stored.
            end = Math.max(end == null ? 0L : end, max == null ? 0L : max);
            String sql = missing
                ? "INSERT INTO " + seqTable + " (" + batchEnd + ", " + seqName + ") VALUES (?, ?)"
                : "UPDATE " + seqTable + " SET " + batchEnd + " = ? WHERE " + seqName + " = ?";
            try (PreparedStatement ps = connection.prepareStatement(sql))
            {
                ps.setLong(1, end + BATCH);
                ps.setString(2, generatorName);
                ps.executeUpdate();
            }
            return new long[] {end + 1, end + BATCH};
        }
        catch (SQLException e)
        {
            throw new DataAccessException("Cannot reserve values of sequence " + generatorName, e);
        }
        finally
        {
            if (connection != null)
            {
                try
                {
                    connection.close();
                }
                catch (SQLException e)
                {
                    // nothing to do
                }
            }
        }
    }

    private static Long queryLong(Connection connection, String sql, String parameter) throws SQLException
    {
        try (PreparedStatement ps = connection.prepareStatement(sql))
        {
            if (parameter != null)
            {
                ps.setString(1, parameter);
            }
            try (ResultSet rs = ps.executeQuery())
            {
                if (!rs.next())
                {
                    return null;
                }
                long value = rs.getLong(1);
                // getLong returns 0 for SQL NULL, so wasNull separates a NULL (such as MAX over an
                // empty table) from a real 0.
                return rs.wasNull() ? null : value;
            }
        }
    }
}
