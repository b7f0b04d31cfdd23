package com.adventnet.db.persistence.metadata;

import java.util.Objects;

/**
 * How the values of a generated column are produced. Two instances are equal when they name the
 * same generator.
 */
public class UniqueValueGeneration
{
    private String generatorName;

    public String getGeneratorName()
    {
        return generatorName;
    }

    public void setGeneratorName(String generatorName)
    {
        this.generatorName = generatorName;
    }

    /**
     * Only generatorName counts, so two instances with a null name are equal. Changing the name
     * after adding the instance to a hash set breaks lookups.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof UniqueValueGeneration))
        {
            return false;
        }
        UniqueValueGeneration other = (UniqueValueGeneration) obj;
        return Objects.equals(generatorName, other.generatorName);
    }

    @Override
    public int hashCode()
    {
        // Gives 0 for a null name, consistent with equals.
        return Objects.hashCode(generatorName);
    }
}
