package com.quarevan.connectionserver.server;

import com.quarevan.connectionserver.iopipes.CollectionSink;
import com.quarevan.connectionserver.iopipes.RequestReplyPipe;
import com.quarevan.connectionserver.iopipes.RequestReplySource;
import com.quarevan.connectionserver.iopipes.SessionFilterPipe;
import com.quarevan.openadaptor.SingleSourceCtrler;
import com.quarevan.shared.domain.operation.EntityIdentifier;
import com.quarevan.shared.domain.operation.INotification;
import com.quarevan.shared.message.InvalidMessageFormatException;
import com.quarevan.shared.message.MessageBuilder;
import com.quarevan.shared.message.MessageInterpreter;
import com.quarevan.shared.message.MessageInterpreterServer;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.openadaptor.adaptor.Component;
import org.openadaptor.adaptor.IbafException;
import org.openadaptor.adaptor.RunAdaptor;
import org.openadaptor.dataobjects.DataObject;

public class ConnectionFactory {
    // Connection types. Must match with types in the Client SDK
    public static final int CONNECTION_LOCAL = 0;
    public static final int CONNECTION_REMOTE = 1;
    
    // Names of the adaptors that this factory creates
    private static final String UI_INPUT_ADAPTOR = "UIInputAdaptor";
    private static final String UI_OUTPUT_ADAPTOR = "UIOutputAdaptor";
    
    // Connection types must match with the ones in the client sdk
    private static final String LOCAL_CONNECTION_STR = "local";
    private static final String REMOTE_CONNECTION_STR = "remote";
    
    private RunAdaptor m_inputAdaptor = null;
    private RunAdaptor m_outputAdaptor = null;
    private RequestReplyManager m_rrMgr = null;
    
    private String m_directoryServiceFactory;
    private String m_directoryServiceProviderURL;
    private String m_jmsFactory;
    private String m_inputQueueName;
    private String m_outputTopicName;
    private String m_serverSessionId;

    
    /**
     * Creates a JMS connection to the server. Must be sent to the browser-dispatcher (socket)
     * and get a session id from the server. Does this by sending the credentials in a message
     * to the server. If successful, it will return an interaction session to the client with the
     * assigned session id. The session id is an identifier of the connection.
     * <p>The method is synchronized because if multiple users log in simultaneously,
     * they may end up with multiple Connection objects. While such a configuration is desirable
     * for a Client SDK application running in a multi-threaded environment, having multiple JMS
     * connections from different users on behalf of the same client is not the best
     * from performance standpoint.
     */
    synchronized public IInteractionSession createLocalSocketConnection(String hostServer, 
                                                                        int hostPort, 
                                                                        String loginMode, 
                                                                        String userName, 
                                                                        String password,
                                                                        boolean clearPasswordForLDAP, 
                                                                        String domainName,
                                                                        String remoteAddr, 
                                                                        String referringURL, int platform, 
                                                                        boolean isMobileNative) throws ConnectionException, 
                                                                                                       AccessDeniedException  {
        
        if (password == null)
            password = "";
        
        String credentials = buildCredentials(domainName, userName, password, clearPasswordForLDAP); 
        
        BASLoginReply reply = sendSocketLoginRequest(hostServer, 
                                                     hostPort, 
                                                     loginMode,
                                                     credentials, 
                                                     CONNECTION_LOCAL, 
                                                     -1, 
                                                     remoteAddr, 
                                                     referringURL, 
                                                     platform, 
                                                     isMobileNative);
        if ((reply == null) || (reply.m_session == null))
            throw new AccessDeniedException(null, null); // sendLoginRequest throws if the server refuses access
        
        m_serverSessionId = reply.m_session.getId();
        try {
            // No longer needed. This socket is closed since we have successfully opened a session.
            reply.m_socket.close();
        }
        catch (Exception e) {
        }
        
        // Args could be null if the method is called multiple times
        if (m_rrMgr == null) {

            shutdownAdaptors(); // those that a send rebuilt after the last release
            m_rrMgr = new RequestReplyManager();

            m_directoryServiceFactory=reply.m_directoryServiceFactory; 
            m_directoryServiceProviderURL=reply.m_directoryServiceProviderURL;
            m_jmsFactory=reply.m_jmsFactory; 
            m_inputQueueName=reply.m_inputQueueName; 
            m_outputTopicName=reply.m_outputTopicName;
            
            buildAdaptors(m_directoryServiceFactory,
                          m_directoryServiceProviderURL,
                          m_jmsFactory,
                          m_inputQueueName,
                          m_outputTopicName);
        }
        
        m_rrMgr.openSession(m_serverSessionId);
        // Put the connection id in the filter pipe
        SessionFilterPipe sfp = getSessionFilterPipe();
        if (sfp != null)
            sfp.addSessionId(m_serverSessionId);

        System.out.println("Successfully created a connection to the server");
         
        return reply.m_session;
    }
    
    /**
     * Releases the server IO connections used by the user with the specified session id.
     */
    synchronized public void releaseConnection(IInteractionSession session) throws ConnectionException, 
                                                                                   InvalidSessionException  {
        
        String connectionId = session.getId();
        // Log out the current session
        logout(connectionId);
        // Remove its open session
        m_rrMgr.closeSession(connectionId);
        // Remove the connection id from the filter pipe
        SessionFilterPipe sfp = getSessionFilterPipe();
        if (sfp != null)
            sfp.removeSessionId(connectionId);
        
        // Shutdown the adaptors if all users are now logged out
        if (m_rrMgr.hasOpenSessions() == false) {
            shutdown();
        }        
    }
    
    /**
     * Sends a message of any kind to the server. Could be for any kind of interaction session with the server.
     * This is a blocking send where the calling thread is blocked until a reply is received from the 
     * server or until a timeout occurs.
     * If this blocking send encounters a transport-level exception (jms exception, for example) that seems
     * to have been due to a server shutdown, it will try to re-open the connection to the server once
     * more before throwing the exception.
     */
    public Object sendMessage(String connectionId, 
                              DataObject[] message, 
                              int timeOut) throws ConnectionException,
                                                  InvalidMessageFormatException,
                                                  InvalidSessionException,
                                                  BASServerException,
                                                  TimeOutException,
                                                  LongServiceException {

        return sendMessage(connectionId, message, timeOut, true);
    }
    

    private Object sendMessage(String connectionId, 
                               DataObject[] message, 
                               int timeOut, 
                               boolean retryIfServerConnectionLost) throws ConnectionException, 
                                                                           InvalidMessageFormatException,
                                                                           InvalidSessionException,
                                                                           BASServerException,
                                                                           TimeOutException,
                                                                           LongServiceException {
        RequestReplySource source = getInputSource();
        if (source == null) {
            System.out.println("Unable to retrieve input source");
            // Try reseting the server connection
            reset();
            source = getInputSource();
        }
        try {
            Vector messages = new Vector(1);
            messages.add(message);
            // Block on replyTo until timeout occurs or a reply is received
            DataObject[] reply = source.sendMessages(connectionId, messages, timeOut);
            if (reply == null)
                return null;
            // Every reply carries a notification that tells how the server processed the request
            MessageInterpreter mi = new MessageInterpreter(reply);
            INotification notif = mi.getNotification();
            if ((notif == null) || (notif.getType() != 1))
                throw new BASServerException("Internal error."); 
            // The only specials we now support are for session timeout and long active service.
            // That made this simple
            int serviceStatus = notif.getServiceStatus();
            if (serviceStatus == 2) {
                String msg = notif.getMessage();
                if ((msg != null) && msg.equals("BAS_SESSION_TIMEOUT"))
                    throw new InvalidSessionException();
                else    
                    throw new BASServerException(msg);                
            }
            
            if (serviceStatus == 1) {
                LongServiceException lse = new LongServiceException();
                lse.setProcessId(notif.getProcessId());
                lse.setGroupProcessId(notif.getProcessGroupId());
                lse.setProcessUserName(notif.getProcessUserName());
                lse.setAdditionalInfo(MessageInterpreter.getReply(notif));
                throw lse;
            }
            
            return mi.getReply();
        }
        catch (IbafException e) {
            System.out.println("IBAF Exception trying to send JMS message");
            e.printStackTrace();
            if (retryIfServerConnectionLost) {
                // This method throws connection exception in the event that calls to setup 
                // server connection fail
                reset();
                // Try sending the message once more 
                return sendMessage(connectionId, message, timeOut, false);
            }
            else
                throw new ConnectionException(e.toString());
        }
        catch (InvalidMessageFormatException imf) {
            imf.printStackTrace();
            throw imf;
        }
    }

    public static BASLoginReply sendSocketLoginRequest(String hostServer, 
                                                       int loginPort, 
                                                       String loginMode, 
                                                       String credentials, 
                                                       int connectionType, 
                                                       int replyPort, 
                                                       String remoteAddr, 
                                                       String referringURL,
                                                       int platform, 
                                                       boolean isMobileNative)
        throws ConnectionException, 
               AccessDeniedException{
        Socket socket = null;
        
        BASLoginReply reply = new BASLoginReply();
        
        //create socket and open the output and input streams.
        try {
            socket = new Socket(hostServer, loginPort);  //open socket and assign it to loginPort 
        } catch (UnknownHostException uhe) {
            throw new ConnectionException("Host server name " + hostServer + " is invalid or is not online.");
        } catch (IOException ioe) {
            throw new ConnectionException("Unable to open TCP/IP socket for server " + hostServer + " on port " + loginPort + 
                                           "\n" + "Please make sure that port " + loginPort + " is unblocked.\n" + 
                                           "Original exception is " + ioe.getMessage());
        }
        
        // Now that we are connected, send the credentials to the host server to get a session object back.
        Writer outWriter = null;
        PrintWriter socketWriter = null;
        InputStreamReader reader = null;
        LineNumberReader socketReader = null;
       
        try {
			//create output stream writer, print writer, input stream reader and input buffered reader
            outWriter = new OutputStreamWriter(socket.getOutputStream());
            socketWriter = new PrintWriter(new BufferedWriter(outWriter), true);
            reader = new InputStreamReader(socket.getInputStream());
            socketReader = new LineNumberReader(reader);
            
            // Handshake
            socketWriter.println("]]>]]>HOWDY");
        
            String response = socketReader.readLine();
            if (!"HOWDY".equals(response))
                throw new ConnectionException("Invalid response from the host server. Server is not recognized.");
            
            // We have contacted the server. Send in the service request to creat a session.
            socketWriter.println("login");
        
			//send the type of connection
            if (connectionType == CONNECTION_LOCAL)
                socketWriter.println(LOCAL_CONNECTION_STR);
            else 
                socketWriter.println(REMOTE_CONNECTION_STR);
        
			//send the login mode
            socketWriter.println(loginMode);
        
			//send credentials
            socketWriter.println((credentials == null) ? "null" : credentials);
        
			//send reply port number
            socketWriter.println(Integer.toString(replyPort));
        
			//send remote addr
            socketWriter.println((remoteAddr == null) ? "null" : remoteAddr);
        
			//send referring URL
            socketWriter.println((referringURL == null) ? "null" : referringURL);
        
			//send platform
            socketWriter.println(platform);
        
			//send whether the client is a native mobile app
            socketWriter.println(isMobileNative ? "yes" : "no");
        
            // Get the session assigned to the user
            String sessionStr = socketReader.readLine();
            if (sessionStr == null) 
                return null;                       
            
            // If session id is -1, we get a reason
            if (sessionStr.equals("-1")) {
				//get reason why session did not start
                String reason = socketReader.readLine();
                if ((reason != null) && (reason.length() != 0))
                    throw new AccessDeniedException(reason);
                else
                    return null;
            }
        
// 1. get entity id
            EntityIdentifier entityId = null;

            String domainName= socketReader.readLine();
            if("null".equalsIgnoreCase(domainName))
                domainName= null;
        
			//get entity name
            String entityName = socketReader.readLine();
        
			//if entity name is not null
            if ((entityName != null) && !entityName.equalsIgnoreCase("null")) {
				//get entity ID
                String idStr = socketReader.readLine();
            
				//get entity's alias name
                String aliasName = socketReader.readLine();  
            
                long id = Long.parseLong(idStr);
                if ((aliasName != null) && !aliasName.equals("null"))
                    entityId = new EntityIdentifier(entityName, aliasName, domainName);
                else 
                    entityId = new EntityIdentifier(id, entityName, domainName);
            }
        
// 2. get login name 
			//get user name
            String loginName = socketReader.readLine();
            if ("null".equalsIgnoreCase(loginName))
            	loginName = null;
            	
// 3. get access level
			//get the string containing the user access levels
            String accessLevel = socketReader.readLine();
        
			//if access levels are set to null
            if ("null".equalsIgnoreCase(accessLevel))
                accessLevel = null;
            
// 4. get locale
            String locale = socketReader.readLine();
        
			//if locale is set to null
            if ("null".equalsIgnoreCase(locale))
                locale = null;
            
// 5. get time zone            
            String timezone = socketReader.readLine();
        
			//if timezone is set to null
            if ("null".equalsIgnoreCase(timezone))
                timezone = null;
        
// 6. get theme       
            String theme = socketReader.readLine();
        
			//if theme is set to null
            if ("null".equalsIgnoreCase(theme))
                theme = null;
            
// 7 RTL
            String rtlStr = socketReader.readLine();
        
// 8 Get version number
            String versionNo = socketReader.readLine();
        
			//if the string containing the version number is set to null
            if ("null".equalsIgnoreCase(versionNo))
                versionNo = null;
            
// 9. Get isTesting Mode.
            String testingMode = socketReader.readLine();
        
// 10. Get session timeout
            String timeoutStr = socketReader.readLine();
            int timeout = 0;
       
            try {
                timeout = Integer.parseInt(timeoutStr);
            } catch (Exception e) {
                // A not so obvious scenario where it is not specified
            }
        
// 11. Get session object name
            String sessionObjName = socketReader.readLine();
            // Null when the server closed the connection before the end of the reply
            if (sessionObjName == null)
                throw new ConnectionException("The server closed the connection during the login.");
// 12. Get JMS connection parameters for local connections
            String directoryServiceFactory = null;
            String directoryServiceProviderURL = null;
            String jmsFactory = null;
            String inputQueueName = null;
            String outputTopicName = null;
            
            if (connectionType == CONNECTION_LOCAL) {
                directoryServiceFactory=socketReader.readLine();
                directoryServiceProviderURL=socketReader.readLine();
                jmsFactory=socketReader.readLine();
                inputQueueName=socketReader.readLine();
                outputTopicName=socketReader.readLine();
                // More likely to be a connectivity error if any of these are absent
                if ((directoryServiceFactory == null) || (jmsFactory == null) ||
                    (inputQueueName == null) ||(outputTopicName == null))
                    return null;                                    
            }

            InteractionSessionImpl si = new InteractionSessionImpl(sessionStr,                                               
                                                          entityId, 
                                                          loginName,
                                                          domainName, 
                                                          versionNo,
                                                          accessLevel, 
                                                          locale, 
                                                          timezone, 
                                                          theme,
                                                          rtlStr.equalsIgnoreCase("true"),
                                                          testingMode.equalsIgnoreCase("true"),
                                                          timeout);
            if (!sessionObjName.equalsIgnoreCase("null"))
                si.setSessionObjectName(sessionObjName);
                        
            reply.m_session = si;
            reply.m_directoryServiceFactory = directoryServiceFactory;
            reply.m_directoryServiceProviderURL = directoryServiceProviderURL;
            reply.m_jmsFactory = jmsFactory;
            reply.m_inputQueueName = inputQueueName;
            reply.m_outputTopicName = outputTopicName;
            reply.m_socket = socket;

            return reply;
        } catch (IOException ioe) {
            throw new ConnectionException("Socket write failure. Please make sure that the server is running." + ioe.getMessage());
        } catch (NumberFormatException ne) {
        } finally {
            try {
                if (reply.m_socket == null) {
                    socket.close();
                    if (outWriter != null)
                        outWriter.close();
                    if (socketWriter != null)
                        socketWriter.close();
                    if (socketReader != null)
                        socketReader.close();
                    if (reader != null)
                        reader.close();
                }
            } catch (IOException ioe) {
                throw new ConnectionException("Socket streams close failed with IOException " + ioe.getMessage());
            }
        }   
        return null;
    }
    
    public static LoginReply sendSocketLoginRequest(String hostServer, 
                                                      int loginPort, 
                                                      String userName, 
                                                      String password,
                                                      int replyPort) throws ConnectionException {
        Socket socket = null;
        
        LoginReply reply = new LoginReply();
        
        //create socket and open the output and input streams.
        try {
            socket = new Socket(hostServer, loginPort);  //open socket and assign it to loginPort 
        } catch (UnknownHostException uhe) {
            throw new ConnectionException("Host server name " + hostServer + " is invalid.");
        } catch (IOException ioe) {
            throw new ConnectionException("Socket write failure. Please make sure that the host server is available." + ioe.getMessage());
        }
        
        Writer outWriter = null;
        PrintWriter socketWriter = null;
        InputStreamReader reader = null;
        LineNumberReader socketReader = null;
       
        try {
            outWriter = new OutputStreamWriter(socket.getOutputStream());
            socketWriter = new PrintWriter(new BufferedWriter(outWriter), true);
            reader = new InputStreamReader(socket.getInputStream());
            socketReader = new LineNumberReader(reader);  
            
            // First do a handshake to confirm that we've reached the appropriate server
            socketWriter.println("]]>]]>HOWDY");
        
            String response = socketReader.readLine();
            if (!"HOWDY".equals(response))
                throw new ConnectionException("Invalid response from the host server. Server is not recognized.");

// We have contacted the server. Send in the reply port.
            socketWriter.println(Integer.toString(replyPort));
        
            if (userName != null) {
//              Write the credentials to the output buffer
                socketWriter.println("User Name");
                socketWriter.println(userName);
                socketWriter.println("Password");
                socketWriter.println(password);
            }
        
// Now retrieve the sessionStr. This is our own managed string that is passed 
// between all the piecesthat make up a client side process (sohcket, adaptors etc.)
// that needs to execute on the server
            String sessionStr = socketReader.readLine();
            if ((sessionStr == null) || (sessionStr.equals("-1")))
                return null;
        
            reply.m_socket = socket;
            reply.m_sessionStr = sessionStr;
                 
            return reply;
        } catch (IOException ioe) {
            throw new ConnectionException("Socket write failure. Please make sure that the server is running." + ioe.getMessage());
        } catch (NumberFormatException ne) {
        } finally {
            try {
                if (reply.m_socket == null) {
                    socket.close();
                    if (outWriter != null)
                        outWriter.close();
                    if (socketWriter != null)
                        socketWriter.close();
                    if (socketReader != null)
                        socketReader.close();
                    if (reader != null)
                        reader.close();
                }
            } catch (IOException ioe) {
                throw new ConnectionException("Socket streams close failed with IOException " + ioe.getMessage());
            }
        }       
        return null;
    }
    
    public static void sendShutdownRequest(String hostServer, 
                                           int port, 
                                           int timeout) throws ConnectionException {
        Socket socket = null;
        
        // Open and configure socket
        try {
            socket = new Socket(hostServer, port);
            if (timeout != -1) // -1 keeps the socket's default timeout
                socket.setSoTimeout(timeout);
        } catch (UnknownHostException uhe) {
            throw new ConnectionException("Host server name " + hostServer + " is invalid or is not online.");
        } catch (IOException ioe) {
            throw new ConnectionException("Socket write failure. Please make sure that the server is running.");
        }

        Writer outWriter = null;
        PrintWriter socketWriter = null;
        InputStreamReader reader = null;
        LineNumberReader socketReader = null;
       
        try {
            outWriter = new OutputStreamWriter(socket.getOutputStream());
            socketWriter = new PrintWriter(new BufferedWriter(outWriter), true);
            reader = new InputStreamReader(socket.getInputStream());
            socketReader = new LineNumberReader(reader);  
            
            // A/c to the protocol, we first have to do a handshake
            socketWriter.println("]]>]]>HOWDY");
        
            String response = socketReader.readLine();
            if (!"HOWDY".equals(response))
                throw new ConnectionException("Invalid response from the host server. Server is not recognized.");

            socketWriter.println("shutdown");
            return;
        } catch (IOException ioe) {
            throw new ConnectionException("Socket write failure. Please make sure that the server is running.");
        } finally {
            try {
                socket.close();
                if (outWriter != null)
                    outWriter.close();
                if (socketWriter != null)
                    socketWriter.close();
                if (socketReader != null)
                    socketReader.close();
                if (reader != null)
                    reader.close();
            } 
            catch (IOException ioe) {
                throw new ConnectionException("Socket streams close failed with IOException " + ioe.getMessage());
            }
        }       
    }
    
    public DataObject[] listen(String connectionId,
                               long processGroupId,
                               long timeOut) throws ConnectionException {
        
        CollectionSink sink = getCollectionSink();
        if (sink == null)
            return null;
        Collection messages = sink.getMessages();
        long timeLeft = timeOut;
        
        synchronized(messages) {
            while (true) { // Go around again and again
                if ((messages != null) && (messages.size() > 0)) {
                    Iterator iter = messages.iterator();
                    while(iter.hasNext()) {
                        DataObject m[] = (DataObject[])iter.next();
                        try {
                            MessageInterpreterServer mis = new MessageInterpreterServer(m);
                            if (mis.getSessionId().equals(connectionId)) {
                                if (processGroupId > 0) {
                                    INotification notif = mis.getNotification();
                                    if ((notif != null) && (notif.getProcessGroupId() == processGroupId)) {
                                        messages.remove(m);
                                        return m;
                                    }
                                }
                                else {
                                    messages.remove(m);
                                    return m;
                                }
                            }
                        }
                        catch(Exception e) {}  // If not set, get the next message
                    }
                } // Else, if no messages in the collection
                
                // We'll return if the client was in a wait-notify only-check mode or he wants to quit at the next timeout                 
                if ((timeLeft < 0) || ((timeOut > 0) && (timeLeft == 0))) {
                    return null;
                }
                else  {                  
                    long oldTime = System.currentTimeMillis();
                    
                    try { // messages should belong to this client. If not, wait on another submitLongActiveServiceRequest
                        messages.wait(timeLeft); // Wait on this object 
                    }
                    catch (InterruptedException ie) { // We have to get out of the wait, come what may
                        Thread.currentThread().interrupt();
                        return null;
                    }

                    // If client wants to continue waiting for his message if 
                    // another message is recvd. System continues to be active.
                    if (timeOut > 0) { 
                        // Modify timeLeft and give the thread a chance to wake up
                        timeLeft = timeLeft - (System.currentTimeMillis() - oldTime);
                    }  
                }            
            }
        }
    }
    
    public void putBack(DataObject[] message) {
        CollectionSink sink = getCollectionSink();
        if (sink != null)
            sink.putMessage(message);
    }
    
    public Collection getServerMessages(String connectionId) {
       
        CollectionSink sink = getCollectionSink();
        if (sink == null)
            return null;
        Vector results = new Vector();
        Collection messages = sink.getMessages();
        
        synchronized(messages) {
            if ((messages != null) && (messages.size() > 0)) {
                Iterator iter = messages.iterator();
                while(iter.hasNext()) {
                    DataObject m[] = (DataObject[])iter.next();
                    try {
                        MessageInterpreterServer mis = new MessageInterpreterServer(m);
                        if (mis.getSessionId().equals(connectionId)) 
                            results.add(m);
                    }
                    catch(Exception e) {}  // If not set, get the next message
                }
            }               
            // At this point, results contain an array of object arrays that have session id
            // as the one passed in. Remove them and the containing collection returned back
            // to the caller
            Iterator iter = results.iterator();
            while(iter.hasNext()) {
                DataObject m[] = (DataObject[])iter.next();
                messages.remove(m);
            } 
            return results;
        }   
    }

    public static boolean isLocalConnection(String connectionType) {
        return connectionType.equals(LOCAL_CONNECTION_STR);
    }
    
    public static String buildCredentials(String domainName, 
                                           String userName, 
                                           String password, 
                                           boolean clearPassword) {
        // No credentials if no user name
        if (userName == null)
            return null;
        else if (userName.trim().length() == 0)
            userName = " ";
        
        if ((domainName == null) || (domainName.trim().length() == 0))
            domainName = " ";
        
        if (password == null)
            password = "";
            
        char marker = '@';
        StringBuffer credentials = new StringBuffer(domainName);
        credentials.append(marker).append(marker).append(marker);
        credentials.append(userName);
        credentials.append(marker).append(marker).append(marker);
        credentials.append(password);
        if (clearPassword) {
            credentials.append(marker).append(marker).append(marker);
            credentials.append(1);
        }  
        
        return credentials.toString();
    }

    private void logout(String connectionId) {
        
        MessageBuilder mb = new MessageBuilder();
        try {
        DataObject[] message = mb.addServiceRequest("Session Mgr", "logout", null);
        sendMessage(connectionId, message, 500);
        }
        catch (TimeOutException e) {}
        catch (Exception e) {
            System.err.println("Exception during logout " + e.getClass().getName() + " " + e.getMessage());
        }        
    }
    
    public void shutdown() {
        m_rrMgr = null;
        shutdownAdaptors();
    }
    
    public String getDirectoryServiceFactory() {
        return m_directoryServiceFactory;
    }
    
    public String getDirectoryServiceProviderURL() {
        return m_directoryServiceProviderURL;
    }
    
    public String getInputQueueName() {
        return m_inputQueueName;
    }
    
    public String getJMSFactory() {
        return m_jmsFactory;
    }
    
    public String getOutputTopicName() {
        return m_outputTopicName;
    }
    
    private void shutdownAdaptors() {
        
        if (m_inputAdaptor != null) {
            shutdownAdaptor(m_inputAdaptor);
            m_inputAdaptor = null;
        }
        if (m_outputAdaptor != null) {
            shutdownAdaptor(m_outputAdaptor);
            m_outputAdaptor = null;
        }        
    }
    
    private synchronized void reset() throws ConnectionException {

        System.out.println("Trying to reset JMS after failing to connect to the server.");
        shutdownAdaptors();
        // Rebuild adaptors with existing JMS conn. params. and set up the request reply pipe again
        buildAdaptors(m_directoryServiceFactory, 
                      m_directoryServiceProviderURL, 
                      m_jmsFactory, 
                      m_inputQueueName, 
                      m_outputTopicName); 
        // Put the ids of all open connections in the filter pipe
        SessionFilterPipe sfp = getSessionFilterPipe();
        if ((sfp != null) && (m_rrMgr != null)) {
            Iterator iter = m_rrMgr.getSessionIds().iterator();
            while (iter.hasNext())
                sfp.addSessionId((String)iter.next());
        }
        System.out.println("Successfully reset JMS connection with the server");
    }
    
    private RequestReplySource getInputSource() {
        
        if (m_inputAdaptor == null) {
            System.out.println("Input adaptor not set into Connection Factory");
            return null;
        }
        try {
            return (RequestReplySource)m_inputAdaptor.getComponentByName("IS");
        }
        catch (IbafException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    private SessionFilterPipe getSessionFilterPipe() {
        
        if (m_outputAdaptor == null)
            return null;

        try {
            return (SessionFilterPipe)m_outputAdaptor.getComponentByName("SFP");
        }
        catch (IbafException e) {
            return null;
        } 
    }
    
    private CollectionSink getCollectionSink() {
        
        if (m_outputAdaptor == null)
            return null;

        try {
            return (CollectionSink)m_outputAdaptor.getComponentByName("OS");
        }
        catch (IbafException e) {
            return null;
        }
    }
    
    private synchronized void buildAdaptors(String directoryServiceFactory,
                                            String directoryServiceProviderURL, 
                                            String jmsFactory, 
                                            String inputQueueName, 
                                            String outputTopicName) throws ConnectionException {

        Properties inputProps = prepareInputProps(UI_INPUT_ADAPTOR,
                                                  RequestReplySource.class.getName(),
                                                  directoryServiceFactory,
                                                  directoryServiceProviderURL, 
                                                  jmsFactory,
                                                  inputQueueName);
        inputProps.setProperty(UI_INPUT_ADAPTOR + ".ControllerClassName", SingleSourceCtrler.class.getName());
        
        Properties outputProps = prepareOutputProps(UI_OUTPUT_ADAPTOR,
                                                    CollectionSink.class.getName(), 
                                                    directoryServiceFactory,
                                                    directoryServiceProviderURL, 
                                                    jmsFactory,
                                                    outputTopicName);
        
        try {
            m_inputAdaptor = new RunAdaptor(UI_INPUT_ADAPTOR, inputProps);
            m_outputAdaptor = new RunAdaptor(UI_OUTPUT_ADAPTOR, outputProps);
                                  
            // Ok, they both got constructed. Set the request-reply manager and start them.
            setRequestReplyManager();
            
            new Thread(m_inputAdaptor).start();
            new Thread(m_outputAdaptor).start();
        }
        catch (IbafException ibe) {
            String msg = ibe.toString();
            throw new ConnectionException(msg != null ? msg : "Failed to initialise connection adaptors");
        }
 
    }
    
    private Properties prepareInputProps(String adaptorName,
                                         String sourceClassName,
                                         String directoryServiceFactory,
                                         String directoryServiceProviderURL, 
                                         String jmsFactory,
                                         String inputQueueName) {
        
        // Construct the input adaptor that will receive the reply to the request sent
        Properties props = new Properties();
        
        props.setProperty(adaptorName + ".Component1.Name", "IS");
        props.setProperty(adaptorName + ".Component2.Name", "QS");

        props.setProperty(adaptorName + ".IS.LinkTo1", "QS");
        
        props.setProperty(adaptorName + ".IS.ClassName", sourceClassName);
        if (supportRMIClustering() == false) {
            // The AS is not clustered. So, use JMS
            props.setProperty(adaptorName + ".QS.ClassName", "org.openadaptor.adaptor.jms.JMSSink");

            // Generic JMS stuff
            props.setProperty(adaptorName + ".QS.JNDI_FACTORY", directoryServiceFactory);
            if ((directoryServiceProviderURL != null) && (directoryServiceProviderURL.equalsIgnoreCase("null") == false))
                props.setProperty(adaptorName + ".QS.JNDI_PROVIDER_URL", directoryServiceProviderURL);
        
            props.setProperty(adaptorName + ".QS.JMS_QUEUE_FACTORY", jmsFactory);
            props.setProperty(adaptorName + ".QS.JMS_QUEUE", inputQueueName);
            props.setProperty(adaptorName + ".QS.MessageMode", "Queue");
        
            // Usually set to true for transaction between input and output adaptor
            // Here we create the outputs before the inputs they are started
            props.setProperty(adaptorName + ".QS.Listener.Transacted", "false"); 
        }
        
        return props;
    }
    
    private Properties prepareOutputProps(String adaptorName,
                                          String sinkClassName, 
                                          String directoryServiceFactory,
                                          String directoryServiceProviderURL, 
                                          String jmsFactory,
                                          String outputTopicName) {
        
        // Contruct the output adaptor whose output is built from the input messages received
        Properties props = new Properties();
        
        props.setProperty(adaptorName + ".Component1.Name", "QS");
        props.setProperty(adaptorName + ".Component2.Name", "SFP");
        props.setProperty(adaptorName + ".Component3.Name", "RRP");
        props.setProperty(adaptorName + ".Component4.Name", "OS");
        
        props.setProperty(adaptorName + ".QS.LinkTo1", "SFP");
        props.setProperty(adaptorName + ".SFP.LinkTo1", "RRP");
        props.setProperty(adaptorName + ".RRP.LinkTo1", "OS");
      
        if (supportRMIClustering() == false) {
            // The AS is not clustered. So, use JMS
            props.setProperty(adaptorName + ".QS.ClassName", "org.openadaptor.adaptor.jms.JMSSource");

            props.setProperty(adaptorName + ".QS.JNDI_FACTORY", directoryServiceFactory);
            if ((directoryServiceProviderURL != null) && (directoryServiceProviderURL.equalsIgnoreCase("null") == false))
                props.setProperty(adaptorName + ".QS.JNDI_PROVIDER_URL", directoryServiceProviderURL);
        
            props.setProperty(adaptorName + ".QS.JMS_TOPIC_FACTORY", jmsFactory);
            props.setProperty(adaptorName + ".QS.JMS_TOPIC", outputTopicName);
        
            props.setProperty(adaptorName + ".QS.MessageMode", "Topic");
        
            props.setProperty(adaptorName + ".QS.Listener.Transacted", "false"); 
        }
        
        props.setProperty(adaptorName + ".SFP.ClassName", SessionFilterPipe.class.getName());
        props.setProperty(adaptorName + ".RRP.ClassName", RequestReplyPipe.class.getName());
        props.setProperty(adaptorName + ".OS.ClassName", sinkClassName);
        
        return props;
    }
    
    private void setRequestReplyManager() throws ConnectionException { 
        try {
            // First the input source
            Component c = m_inputAdaptor.getComponentByName("IS");
            RequestReplySource rrSource = (RequestReplySource)c;
            rrSource.setRequestReplyManager(m_rrMgr);
            
            // Then the request-reply pipe of the output adaptor
            c = m_outputAdaptor.getComponentByName("RRP");
            RequestReplyPipe rrp = (RequestReplyPipe)c;
            rrp.setRequestReplyManager(m_rrMgr);
        }
        catch (IbafException ie) {
            throw new ConnectionException("Internal error." + ie.toString()); // This should never happen
        }
    }
    
    private void shutdownAdaptor(RunAdaptor adaptor) {
        
        try {
            adaptor.getController().terminate();
        }
        catch (Exception e) {
            System.err.println("Exception shutting down adaptor " + adaptor.getName());
        }
    }
    
    private boolean supportRMIClustering() {
        return false; // Need to add a method to the BAFServer if we want to 
          // configure the connection server adaptors according to this property
    }
    
    /**
     * Result of the plain socket login request: the open socket and the session string.
     */
    public static class LoginReply {
        public Socket m_socket;
        public String m_sessionStr;
    }
}
