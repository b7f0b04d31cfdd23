package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * A foreign key from a slave (referring) table to a master (referenced) table. The constraint code
 * is 0 none, 1 ON DELETE CASCADE, 2 ON DELETE SET NULL, 3 ON DELETE SET DEFAULT.
 */
public class ForeignKeyDefinition
{
    private String name;
    private String description;
    private String masterTableName;
    private String slaveTableName;
    /**
     * fkColumns, fkRefColumns and foreignKeyColumns line up by index, as long as only
     * addForeignKeyColumns fills them. All three getters return the live lists.
     */
    private List<String> fkColumns = new ArrayList<String>();
    private List<String> fkRefColumns = new ArrayList<String>();
    private List<ForeignKeyColumnDefinition> foreignKeyColumns = new ArrayList<ForeignKeyColumnDefinition>();
    /**
     * Defaults to 0, no action on delete.
     */
    private int constraints;
    private boolean bidirectional;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public String getMasterTableName()
    {
        return masterTableName;
    }

    public void setMasterTableName(String masterTableName)
    {
        this.masterTableName = masterTableName;
    }

    public String getSlaveTableName()
    {
        return slaveTableName;
    }

    public void setSlaveTableName(String slaveTableName)
    {
        this.slaveTableName = slaveTableName;
    }

    /**
     * Returns the names of the local (referring) columns.
     */
    public List<String> getFkColumns()
    {
        return fkColumns;
    }

    /**
     * Returns the names of the referenced columns of the master table.
     */
    public List<String> getFkRefColumns()
    {
        return fkRefColumns;
    }

    public List<ForeignKeyColumnDefinition> getForeignKeyColumns()
    {
        return foreignKeyColumns;
    }

    /**
     * Appends a column pair; the names of its local and referenced columns go to getFkColumns and
     * getFkRefColumns.
     */
    public void addForeignKeyColumns(ForeignKeyColumnDefinition fkColumn)
    {
        foreignKeyColumns.add(fkColumn);
        // Both column definitions must be set. A missing one throws NullPointerException after the
        // pair is already in foreignKeyColumns.
        fkColumns.add(fkColumn.getLocalColumnDefinition().getColumnName());
        fkRefColumns.add(fkColumn.getReferencedColumnDefinition().getColumnName());
    }

    public int getConstraints()
    {
        return constraints;
    }

    public void setConstraints(int constraints)
    {
        this.constraints = constraints;
    }

    public boolean isBidirectional()
    {
        return bidirectional;
    }

    public void setBidirectional(boolean bidirectional)
    {
        this.bidirectional = bidirectional;
    }

    @Override
    public String toString()
    {
        // For example: "ForeignKeyDefinition[FK1, Slave[A] -> Master[ID], constraints=1,
        // bidirectional=false]".
        return "ForeignKeyDefinition[" + name
            + ", " + slaveTableName + fkColumns
            + " -> " + masterTableName + fkRefColumns
            + ", constraints=" + constraints
            + ", bidirectional=" + bidirectional
            + "]";
    }
}
