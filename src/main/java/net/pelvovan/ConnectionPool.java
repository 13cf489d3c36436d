/*
 * Keeps open stream connections for reuse, matched by host name, address and port, with every
 * method synchronized on the pool. A caller registers a connection with addConnection, takes it
 * with borrowConnection, and hands it back with returnConnection or ends it with closeConnection.
 * borrowConnection also evicts every entry idle longer than the limit.
 */
package net.pelvovan;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import o7.StreamConnection;

class ConnectionPool {
   
    private Vector connections;
    /**
     * Only sizes the Vector at construction; addConnection adds entries without checking it.
     */
    private int capacity;
    private long maxIdleMillis;
 
   
    ConnectionPool(int capacity, long idleMillis)
    {
        this.capacity = capacity;
        this.maxIdleMillis = idleMillis;
        connections=new Vector(this.capacity);
    }
  
    synchronized  boolean addConnection(String host,String ip,int port,StreamConnection connection ,DataOutputStream output,DataInputStream input)
    {
        connections.addElement(new PooledConnection(host,ip, port, connection,output,input));
        return true;
    }
    
    /**
     * Returns the free matching entry with the smallest lastUsed, marked borrowed, or null if none
     * matches. Example: matches last used at 100 and 300 give the one at 100; on a tie the lower
     * index wins, because the scan runs backwards and compares with >=.
     */
    synchronized PooledConnection borrowConnection(String host,String ip,int port)
    {
        PooledConnection conn=null;
        long curTime=System.currentTimeMillis();
        // Walked backwards by index, so removing an expired entry does not skip the next one.
        for(int i=connections.size()-1;i>=0;i--)
        {
            PooledConnection o=(PooledConnection) connections.elementAt(i);
            long idle=curTime-o.lastUsed;
            if(idle>maxIdleMillis)
            {
                // idle too long: close it now, or let the borrower close it on return
                if(!o.borrowed)o.close(); else o.discard=true;
                connections.removeElement(o);
            }
            else if(conn==null||conn.lastUsed>=o.lastUsed)
            {
                if( ip.equals(o.host)&&port==o.port&&host.equals(o.name)&&!o.borrowed)conn=o;
            }            
        }        
        if(conn!=null)conn.borrowed=true;
        return conn;
    }
    
    synchronized void closeConnection(PooledConnection conn)
    {
        conn.close();
        connections.removeElement(conn);
    }
    
    synchronized void returnConnection(PooledConnection conn)
    {
        conn.borrowed=false;
        if(conn.discard)
        {
            conn.close();
        }
        else
        {
            conn.lastUsed=System.currentTimeMillis();
        }
    }
}
