package com.gu.utils.database.proxy;

import com.gu.utils.database.DataManagerConnection;
import com.gu.utils.genericlogger.Logger;
import com.gu.utils.lang.ClassUtils;
import com.gu.utils.lang.SimpleMutex;
import com.gu.utils.lang.ThreadUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

public final class DynamicJdbcProxy implements InvocationHandler{
    /**
     * Collection of method names that need to handle exceptions by attempting to invoke themselves again 
     */
    private static final Collection RECONNECT_METHODS = new ArrayList();
    static {
        // Only statement-creating calls are retried with a fresh connection. Every other method
        // gets a single attempt and any failure goes straight to the caller.
        RECONNECT_METHODS.add("prepareCall");
        RECONNECT_METHODS.add("prepareStatement");
    }
    
    /**
     * This is the total number of failed invocations allowed before giving up. It means 5 attempts
     * with 4 waits between them.
     */
    private static final int MAX_RETRY_COUNT = 5;
    
    /**
     * The wait between retries is 5 * 60 * 1000 = 300000 ms, which is five minutes.
     */
    private static final long RETRY_INTERVAL = 5 * 60 * 1000;
    
    private final DataManagerConnection dataManagerConnection;
    private       Connection           delegate;
    private final SimpleMutex          connectionMutex        = new SimpleMutex();
    
    
    /**
     * Instances are only built through newInstance, so every delegate is wrapped in a proxy.
     */
    private DynamicJdbcProxy(DataManagerConnection dataManager, Connection delegate) {
        this.dataManagerConnection = dataManager;
        this.delegate              = delegate;
    }
    
    public DataManagerConnection getDataManagerConnection() {
        return this.dataManagerConnection;
    }
    
    public Connection getDelegateConnection() {
        return this.delegate;
    }

    /**
     * Factory method for creating a new instance of this connection
     * @param dataManager DataManagerConnection used by the connecion recreate itself when a lost connection
     *                    has been detected. By passing teh DataManagerConnection in, this proxy will call the
     *                    makeNewConnection() method on the connection manager to generate a new connection
     *                    using the same details as were used on the original connection.
     * @param delegate the delegate connection object to proxy method calls to
     * @return      a connection with the same interfaces are delegate but with proxying functionality for
     *              making itself resilient.
     */
    public static Connection newInstance(DataManagerConnection dataManager, Connection delegate) {
        // The proxy exposes every interface the delegate implements, not just Connection. The cast
        // below only succeeds if one of them is Connection.
        Class[] interfaces = ClassUtils.getInterfaces(delegate);
        // The delegate's own class loader is used so the proxy class can see the driver's
        // interfaces.
        ClassLoader classLoader = delegate.getClass().getClassLoader();
        DynamicJdbcProxy proxy  = new DynamicJdbcProxy(dataManager, delegate);
        Object proxiedConnection = Proxy.newProxyInstance(classLoader, interfaces, proxy);
        return (Connection)proxiedConnection;
    }

    /**
     * Called when a method is invoked on the proxy implemementation instead of the delegate directly
     * @param proxy the proxied instance. 
     * @param method the method that is being invoked
     * @param args the method parameter arguments
     * @return Object the same return result as the method invocation on the delegate.  This will be null if the method
     *  with null result by definition (its return tyipe is void).  If any errors occur, an exception will be thrown.
     */
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Object result     = null;
        String methodName = method.getName();
        
        // Every call on this proxy is serialised on the mutex. Because the lock is held across
        // reconnect waits, other callers block for the whole retry sequence.
        synchronized(this.connectionMutex) {
            if(Logger.log.isLoggingInfo()) {
                // This exception is never thrown. It exists only to capture the caller's stack
                // trace for the info log.
                Throwable trace = new Exception();
                Logger.log.info("Invocation handler executing method " + getErrorMessage(method, args), trace);
            }
            
            try {
                if(RECONNECT_METHODS.contains(methodName)) {
                    result = invokeWithReconnect(method, args);
                } else {
                    result = method.invoke(this.delegate, args);
                }
            } catch (InvocationTargetException ite) { 
                String errorMessage = getErrorMessage(method, args);
                Logger.log.error(errorMessage, ite);
                // The reflective wrapper is removed so callers see the delegate's own exception,
                // such as SQLException.
                throw ite.getTargetException();
            }
        }
        return result;
    }

    /**
     * Arguments are appended with no separator between them. A no-argument call gives null args
     * and logs "()".
     */
    private String getErrorMessage(Method method, Object[] args) {
        StringBuffer errorMsg = new StringBuffer("Method failed: ");
        errorMsg.append(method.getName());
        errorMsg.append(" (");
        if(args != null) {
            for(int i=0; i<args.length; i++) {
                errorMsg.append(String.valueOf(args[i]));
            }
        }
        errorMsg.append(")");
        return errorMsg.toString();
    }
    
    private Object invokeWithReconnect(Method method, Object[] args, int invokeCount) throws Throwable {
        Object result = null;
        int    innerInvokeCount = invokeCount;
        try {
            if(invokeCount > 0) { 
                String errorMessage = getErrorMessage(method, args);
                Logger.log.warning("Attempting to re-invoke database method: " + errorMessage);
            }
            result  = invokeAndThrow(method, args);
        } catch (SQLException se) {
            String errorMessage = getErrorMessage(method, args);
            Logger.log.error("Database connection error: " + errorMessage, se);
            
            // The count is raised before the test, so the fifth failure throws instead of
            // sleeping.
            if(++innerInvokeCount == MAX_RETRY_COUNT) {
                Logger.log.fatal("Could not reconnect to database after " + innerInvokeCount + " attempts. " +
                        errorMessage, se);
                // This rethrow leaves the try statement, so the Exception handler below does not
                // log it a second time.
                throw se;
            }
            ThreadUtils.sleep(RETRY_INTERVAL);
            
            // Now try to re-contact the database
            synchronized(this.connectionMutex) {
                // The broken delegate is closed before it is replaced; a failure to close it does
                // not stop the reconnect.
                try {
                    this.delegate.close();
                } catch (SQLException closeError) {
                    Logger.log.warning("Could not close the lost database connection", closeError);
                }
                Connection newConnection = this.dataManagerConnection.makeNewConnection();
                this.delegate            = newConnection;
                // The recursion carries the running count, so the limit covers all attempts rather
                // than each nesting level.
                result                   = invokeWithReconnect(method, args, innerInvokeCount);
            }
        } catch (Exception e) {
            String errorMessage = getErrorMessage(method, args);
            Logger.log.fatal("Unhandled exception caught running " + errorMessage, e);
            throw e;
        }
        
        return result;
    }
    
    private Object invokeWithReconnect(Method method, Object[] args) throws Throwable {
        return invokeWithReconnect(method, args, 0);
    }
    
    private Object invokeAndThrow(Method method, Object[] args) throws Throwable {
        Object result = null;
        try {
            synchronized(this.connectionMutex) {
                // The delegate is read under the mutex so a call never sees a connection that is
                // being swapped.
                result = method.invoke(this.delegate, args);
            }
        } catch (InvocationTargetException ite) {
            Throwable cause = ite.getTargetException();
            String errorMessage = getErrorMessage(method, args);
            Logger.log.error(errorMessage, cause);
            throw cause;
        }
        return result;
    }

}
