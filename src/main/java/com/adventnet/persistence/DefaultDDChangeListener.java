/*
 * Exposes the migration package's default DD change listener under this package.
 */
package com.adventnet.persistence;

public class DefaultDDChangeListener extends com.adventnet.persistence.migration.DefaultDDChangeListener
{
    
}
