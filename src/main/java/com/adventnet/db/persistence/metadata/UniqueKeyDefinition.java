package com.adventnet.db.persistence.metadata;

/**
 * A unique key of a table: its constraint name and its column names.
 */
public class UniqueKeyDefinition extends IndexDefinition
{
}
