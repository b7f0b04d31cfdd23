package com.adventnet.persistence;

import java.util.List;

/**
 * An Interface that handles the data model updates of a module.
 *
 */
public interface DDUpdator
{
    /**
     *
     * Adds a dataModel file url.
     * @param ddFile
     * @throws Exception
     */
    public void addDDURL(String ddFile) throws Exception;

    /**
     *
     * Lists the various datamodel files which needs to be considered for updation.
     * @return a list of datamodel files.
     */
    public List getFiles();

    /**
     * Sets a PrePostChange handler to handle the data model updates.
     * @param listener {@link com.adventnet.persistence.PrePostDDChange}
     */
    public void setDDChangeListener (PrePostDDChange listener);

    /**
     * Gets the PrePostChange handler used in this DDUpdator.
     * @return {@link com.adventnet.persistence.PrePostDDChange}
     */
    public PrePostDDChange getDDChangeListener();

    /**
     * Updates the data model based on the dataModel files that are added and the handler
     * set through {@link #setDDChangeListener(PrePostDDChange)}.
     *
     * @throws Exception
     */
    public void update() throws Exception;

    /**
     * Gets the list of data model changes made in the {@link #update()}.
     * @return the ddChanges list.
     * @throws Exception
     */
    public List[] getDDChanges()throws Exception;
}
