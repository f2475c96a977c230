package com.ixrilia.controller;

import java.util.Vector;

/**
 * The ConnectionPool interface holds connections to devices.
 *
 */
public interface ConnectionPool
{
   /**
    * Gets the connection stored under the <code>id</code> parameter.
    *
    * @param id the id of the connection to get
    * @return the connection
    */
   public Connection getConnection(int id);

   /**
    * Gets a vector of connections.
    *
    * @return the vector holding the connections
    */
   public Vector getConnections();

   /**
    * Stores a connection in this pool.
    *
    * @param id the identifier for this connection
    * @param connection the connection
    */
   public void setConnection(int id, Connection connection);

   /**
    * Sets whether this pool is enabled.
    *
    * @param enabled <code>true</code> to enable this pool
    */
   public void setEnabled(boolean enabled);

   /**
    * Retrieves whether this pool is active.
    *
    * @return whether this pool is active
    */
   public boolean isActive();
}
