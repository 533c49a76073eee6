/*
 * Runs one FTP control session on its own thread: it reads command lines from the client, turns
 * each command word into a call to the public method of that name, and sends back the String that
 * method returns as the reply. Session state lives in fields that commands read and change, such
 * as the login, the current directory, the transfer type and the rename source. PORT, PASV and
 * REST only set up state; RETR, STOR, APPE, NLST and LIST then use it through buildDataConnection
 * and reset it. The nested Passive thread accepts the single data connection that PASV announces
 * and hands it over to the control thread.
 */
package com.fenratro.ftpserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * Each public method whose name is all upper case and which takes one String is a command
 * reachable from the wire. A method added with that shape becomes callable and shows up in HELP.
 */
public class FTPConnection extends Thread {

    /**
     * Supplies user lookup, virtual file objects, listener notification, the debug flag and the
     * random seed.
     */
    protected FTPServer server;
    
    protected Socket socket;
    protected PrintWriter outcoming;
    protected BufferedReader incoming;
    /**
     * Set by PORT, read by buildDataConnection and cleared there after one use, so each
     * active-mode transfer needs a fresh PORT.
     */
    protected InetAddress dataHost;
    protected int dataPort;
    
    /**
     * Current directory: set to the user's home by PASS, changed by CWD, and used by makePath to
     * resolve relative names.
     */
    protected String path = "/";
    protected boolean authentified = false;
    protected String user;
    /**
     * The last raw line read from the client; null once the client has closed the stream.
     */
    protected String status;
    protected int dataMode = DATA_ASCII;
    public static final int DATA_ASCII = 0;
    public static final int DATA_BIN = 1;
    protected long loginTime;
    /**
     * Non-null only between a PASV and the next data transfer, which takes its connection and
     * clears this field.
     */
    protected Passive passive;
    /**
     * Set by RNFR; run clears it after one more command, so only the command straight after RNFR
     * can use it.
     */
    protected String renameName;
    protected boolean renameNameFlag;
    /**
     * Set by REST and applied to the next RETR or STOR only; every transfer resets it to zero.
     */
    protected long restartOffset;
    /**
     * False when the password starts with '-', which stops CWD from sending multi-line directory
     * notes.
     */
    protected boolean multilineAllowed;
    
    /**
     * Generated by USER for non-guest logins and passed to the server along with the password; a
     * guest USER leaves the previous value in place.
     */
    protected String challenge;
    protected Random random;
    
    // Help
    public static final String  USER_HELP = "USER username - identify yourself.";
    /**
     * HELP looks these up by reflection as the command name plus "_HELP", or "SITE_" plus name
     * plus "_HELP" for site commands, so a field must follow that naming to be found.
     */
    public static final String  PASS_HELP = "PASS password - specify login password.";
    public static final String  CWD_HELP = "CWD dir - change current directory.";
    public static final String  CDUP_HELP = "CDUP - go to the parent directory.";
    public static final String  PWD_HELP = "PWD - obtain current directory.";
    public static final String  TYPE_HELP = "TYPE type - transfer mode: I for binary, A for ASCII transfer.";
    public static final String  PORT_HELP = "PORT a1,a2,a3,a4,p1,p2 - set up a data port on the client.";
    public static final String  PASV_HELP = "PASV - request a data port on the server.";
    public static final String  RETR_HELP = "RETR name - retrieve a file.";
    public static final String  REST_HELP = "REST offset - start transfer at the specified offset.";
    public static final String  STOR_HELP = "STOR name - store a file.";
    public static final String  APPE_HELP = "APPE name - append to a file.";
    public static final String  SIZE_HELP = "SIZE name - get a file size in bytes.";
    public static final String  MDTM_HELP = "MDTM name - get a file modification time.";
    public static final String  NLST_HELP = "NLST name - get directory file list.";
    public static final String    LIST_HELP = "LIST name - get detailed directory file list.";
    public static final String  SYST_HELP = "SYST name - report system version.";
    public static final String  RNFR_HELP = "RNFR name - specify a file to be renamed.";
    public static final String  RNTO_HELP = "RNTO name - rename to a name.";
    public static final String  MKD_HELP = "MKD name - create a directory.";
    public static final String  XMKD_HELP = "XMKD name - [obsolete, use MKD] create a directory.";
    public static final String  DELE_HELP = "DELE name - delete a file.";
    public static final String  RMD_HELP = "RMD name - remove a directory.";
    public static final String  HELP_HELP = "HELP command - information on a command.";
    public static final String  SITE_HELP_HELP = "HELP command - information on a site command.";
    public static final String  NOOP_HELP = "NOOP - ignored.";
    public static final String  SITE_MIME_HELP = "MIME file - find out MIME-type of a file.";
    public static final String  QUIT_HELP = "QUIT - close the connection.";
    public static final String  SITE_HELP = "SITE <cmd> - site-specific commands.";
    
    public FTPConnection(FTPServer sr, Socket sk) throws IOException
    {
        // The thread name holds the local port and the peer's host name; getHostName may do a
        // reverse name lookup.
        super(sr.getFTPThreadGroup(), "FTPConnection " +
        sk.getLocalPort() +
        "@" + sk.getInetAddress().getHostName());
        server = sr;
        socket = sk;
        loginTime = System.currentTimeMillis();
        // After 15 minutes with no input, readLine throws a timeout exception, which run treats
        // like any other failure: it sends a 555 reply and closes the socket.
        socket.setSoTimeout(15 * 60 * 1000);
        // With autoflush on, PrintWriter.println(String) calls print and then println(), so the
        // override below ends every reply with CRLF and pushes it to the client at once.
        outcoming = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()), true)
        {
            // FTP replies end in CRLF on every platform
            public void println()
            {
                print("\r\n");
                flush();
            }
        };
        incoming = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        // Each connection gets its own generator, seeded from the server, which is used for login
        // challenges.
        random = new Random(sr.nextRandom());
    }
    
    
    public final boolean debug()
    {
        return server.debug;
    }
    
    /**
     * Gives the label used in the 150 and 226 replies; it follows the TYPE command, except that
     * listings always say ASCII.
     */
    protected String getDataType()
    {
        if(dataMode == DATA_ASCII)
        {
            return "ASCII";
        } else{
            return "Binary";
        }
    }
    
    /**
     * Opens the data channel for one transfer and sends the 150 preliminary reply. PASV mode takes
     * priority: it blocks in Passive.getConnection until the client connects or the accept fails.
     * Otherwise it connects out to the address from PORT. Both sources are cleared after use. A
     * negative byte count leaves the size out of the reply, as STOR and LIST do by passing -1.
     */
    public Socket buildDataConnection(String name, String dataType, long bytes) throws Exception
    {
        Socket sock;
        if(passive != null)
        {
            sock = passive.getConnection();
            passive = null;
        } else
        {
            if(dataHost == null)
            {
                throw new FTPException("Cannot build data connection: use PORT or PASV first.");
            }
            sock = new Socket(dataHost, dataPort);
            dataHost = null;
        }
        outcoming.println(
                "150 " +
                dataType + " data connection for " +
                name + " (" +
                sock.getInetAddress().getHostAddress() + "," +
                dataPort + ")" +
                (bytes >= 0 ? " (" + bytes + " bytes)." : "."));
        return sock;
    }
    
    /**
     * Reseeds from the generator's own next value plus the clock, then mixes two further draws and
     * returns the result as hex text.
     */
    protected String nextChallenge()
    {
        random.setSeed(random.nextLong() + System.currentTimeMillis());
        long value = (random.nextLong() >> 8) + random.nextLong();
        return Long.toHexString(value);
    }
    
    public long nextRandom()
    {
        return random.nextLong();
    }
    
    /**
     * Turns a client name into a normalized absolute path. Backslashes become slashes, names that
     * are not absolute are put under the current directory, and "." is kept as written while ".."
     * removes the component before it. For example, with path "/pub" the name "..\\x" becomes
     * "/pub/../x", which has the tokens pub, .., x and yields "/x". A null name gives the current
     * directory.
     */
    protected String makePath(String name)
    {
        if(name == null)
        {
            return path;
        }
        name = name.replace('\\', '/');
        // A name counts as absolute if it starts with '/' or has a drive letter such as "C:".
        if((!name.startsWith("/")) && (name.length() <= 1 || name.charAt(1) != ':'))
        {
            if(name.endsWith("/"))
            {
                name = path + name;
            } else
            {
                name = path + "/" + name;
            }
        }
        StringTokenizer tok = new StringTokenizer(name, "/");
        // The drive check runs after the prefixing, so a relative name under a current directory
        // like "C:/dir" also gets drive handling.
        boolean dosDisk = name.length() > 1 && name.charAt(1) == ':';
        int len = tok.countTokens();
        String buf[] = new String[len];
        int i = 0;
        while(tok.hasMoreTokens())
        {
            String s = tok.nextToken();
            // A ".." removes a kept component only when there is one; when there is none it is
            // stored like any other component.
            if(s.equals("..") && i > 0)
            {
                i--;
                continue;
            }
            buf[i++] = s;
        }
        
        StringBuffer sbuf = new StringBuffer();
        for(int j = 0; j < i; j++)
        {
            // On a drive path the first component, such as "C:", gets no leading slash, so "C:/x"
            // stays "C:/x".
            if(!dosDisk || j != 0)
            {
                sbuf.append('/');
            }
            sbuf.append(buf[j]);
        }
        
        // With no components left the result is "/", and a bare drive such as "C:" becomes "C:/".
        if(i == 0 || dosDisk && i == 1)
        {
            sbuf.append('/');
        }
        return sbuf.toString();
    }
    
    /**
     * Main loop: it sends the current reply, then reads and dispatches the next line. The greeting
     * goes out on the first pass, and QUIT sets done so that the 221 reply is still sent before
     * the loop ends. The listeners are told about each line, and about the end of the session with
     * null.
     */
    public final void run()
    {
        try
        {
            // Parameter signature used to look up command methods: a single String argument.
            Class cargv[] = {
                String.class
            };
            boolean done = false;
            String reply = "220 Harbor-FTPServer v2.0.2 ready.";
            while(true)
            {
                if(debug())
                {
                    FTPConfig.log("FTP>" + reply);
                }
                outcoming.println(reply);
                if(done)
                {
                    break;
                }
                String line = incoming.readLine();
                status = line;
                server.notifyListeners(this, line);
                // End of stream or an empty line ends the session.
                if(line == null || line.length() == 0)
                {
                    break;
                }
                // Rename window: RNFR sets renameName; the next line read sets the flag and that
                // command (normally RNTO) still sees the name; the line after that finds the flag
                // set and clears both.
                if(renameNameFlag)
                {
                    renameNameFlag = false;
                    renameName = null;
                }
                if(renameName != null)
                {
                    renameNameFlag = true;
                }
                if(debug()) {
                	// Passwords are masked in the log
                	FTPConfig.log("FTP<" + (line.toUpperCase().startsWith("PASS ") ? "PASS ****" : line));
                }
                
                String command;
                String resource;
                // The command word is upper-cased, and the rest after the first space is passed as
                // written; with no space the argument is null.
                int spaceIndex = line.indexOf(' ');
                if(spaceIndex < 0)
                {
                    command = line.toUpperCase();
                    resource = null;
                } else
                {
                    command = line.substring(0, spaceIndex).toUpperCase();
                    resource = line.substring(spaceIndex + 1);
                }
                if(command.equals("QUIT"))
                {
                    reply = "221 Goodbye.";
                    done = true;
                } else
                {
                    // Before login only USER, PASS and HELP are dispatched; QUIT is already
                    // handled above.
                    if(!authentified && !command.equals("USER") && !command.equals("PASS") && !command.equals("HELP"))
                    {
                        reply = "530 Please login with USER and PASS.";
                    } else
                    {
                        try
                        {
                            // "SITE MIME a.txt" becomes command SITE_MIME with argument "a.txt". A
                            // bare "SITE" keeps its name, finds no method and gets 500.
                            if(command.equals("SITE") && resource != null)
                            {
                                spaceIndex = resource.indexOf(' ');
                                if(spaceIndex < 0)
                                {
                                    command = "SITE_" + resource.toUpperCase();
                                    resource = null;
                                } else
                                {
                                    command = "SITE_" + resource.substring(0, spaceIndex).toUpperCase();
                                    resource = resource.substring(spaceIndex + 1);
                                }
                            }
                            // getMethod finds only public methods with exactly one String
                            // parameter, so the protected two-argument LIST and HELP cannot be
                            // reached this way.
                            Method method = getClass().getMethod(command, cargv);
                            Object argv[] = {
                                resource
                            };
                            reply = (String)method.invoke(this, argv);
                            // The returned reply is sent at the top of the next pass.
                            continue;
                        }
                        catch(InvocationTargetException e)
                        {
                            // Failures inside commands become replies. FTPException and
                            // IOException give 550 with their message. A NullPointerException on a
                            // call without an argument gives 501; for example, "USER" alone
                            // reaches user.equals with null. Anything else ends the session
                            // through the outer handler.
                            Throwable cause = e.getTargetException();
                            if(cause instanceof FTPException)
                            {
                                reply = "550 " + cause.getMessage();
                            } else
                                if(cause instanceof IOException)
                                {
                                    reply = "550 I/O Error: " + cause.getMessage();
                                } else
                                    if(cause instanceof NullPointerException && resource == null)
                                    {
                                        reply = "501 '" + command + "': argument required.";
                                    } else
                                    {
                                        throw e;
                                    }
                        }
                        catch(NoSuchMethodException e)
                        {
                            reply = "500 '" + command + "': command not understood.";
                        }
                    }
                }
            }
            socket.close();
        }
        catch(Exception e)
        {
            try
            {
                Throwable p;
                // Unwraps nested InvocationTargetExceptions down to the real cause before
                // reporting it.
                for(p = e; p instanceof InvocationTargetException; p = ((InvocationTargetException)p).getTargetException()) { }
                p.printStackTrace();
                // Newlines are replaced so the 555 reply stays on one line.
                outcoming.println("555 Error: " + p.toString().replace('\n', ' '));
                socket.close();
            }
            catch(Exception e1)
            {
                e1.printStackTrace();
            }
        }
        server.notifyListeners(this, null);
    }
    
    // Simple commands
    
    public String USER(String name)
    {
        // Any USER command logs the session out until PASS succeeds again. "anonymous" is treated
        // as the guest account "ftp".
        user = name;
        authentified = false;
        if(user.equals("anonymous"))
        {
            user = "ftp";
        }
        if(user.equals("ftp") && server.getAllowAnonymous())
        {
            return "331 Guest login ok, send your complete e-mail address as password.";
        } else
        {
            // Non-guest logins get a fresh challenge for the following PASS to be checked against.
            challenge = nextChallenge();
            return "331 Password required for " + name + ".";
        }
    }
    
    /**
     * Checks the password for the user named by the last USER; the server returns the home
     * directory, or null to refuse. Failed attempts wait one second before replying, which slows
     * repeated guessing. A PASS with no argument throws a NullPointerException and gets 501.
     */
    public String PASS(String password) throws InterruptedException
    {
        if(user == null)
        {
            Thread.sleep(1000);
            return "530 Login incorrect.";
        }
        // After a successful login a second PASS is refused until USER starts a new login.
        if(authentified)
        {
            return "503 Login with USER first.";
        }
        multilineAllowed = !password.startsWith("-");
        String home = server.userHome(user, password, challenge);
        if(home != null)
        { 
            authentified = true;
            path = home;
            return "230 User " + user + " logged in.";
        } else
        {
            Thread.sleep(1000);
            return "530 Login incorrect.";
        }
    }
    
    /**
     * Changes directory only if the target can be listed. The path is updated before any directory
     * note is read. If the target has a note and multi-line replies are allowed, each note line is
     * sent as a "250-" continuation line ahead of the final 250 line; otherwise the note is closed
     * without being read.
     */
    public String CWD(String dir) throws IOException, FTPException
    {
        String newDir = makePath(dir);
        VirtualObject obj = server.produceObject(newDir, user);
        if(!obj.canList())
        {
            return "550 '" + dir + "': Not a directory or not accessible.";
        }
        Reader annot = obj.getAnnotationReader();
        path = newDir;
        if(annot != null && multilineAllowed)
        {
            StringBuffer buf = new StringBuffer();
            BufferedReader rd = new BufferedReader(annot);
            String s;
            while((s = rd.readLine()) != null) 
            {
                buf.append("250-");
                buf.append(s);
                buf.append("\r\n");
            }
            rd.close();
            buf.append("250 CWD command successful.");
            return buf.toString();
        }
        if(annot != null)
            annot.close();
        return "250 CWD command successful.";
    }
    
    public String CDUP(String dummy) throws IOException, FTPException
    {
        return CWD("..");
    }
    
    public String PWD(String dummy)
    {
        // Newlines in the path are replaced so the reply stays one line.
        return "257 \"" + path.replace('\n', ' ') + "\" is current directory.";
    }
    
    public String TYPE(String type)
    {
        type = type.toUpperCase();
        if(type.equals("I"))
        {
            dataMode = DATA_BIN;
            return "200 Type set to I.";
        } else
            if(type.equals("A"))
            {
                dataMode = DATA_ASCII;
                return "200 Type set to A.";
            } else
            {
                return "500 'TYPE " + type + "': command not understood.";
            }
    }
    
    public String PORT(String address) throws UnknownHostException
    {
        int i1 = address.lastIndexOf(',');
        if(i1 < 0)
        {
            return "500 'PORT " + address + "': command not understood.";
        }
        int i2 = address.lastIndexOf(',', i1 - 1);
        if(i2 < 0) {
            return "500 'PORT " + address + "': command not understood.";
        }
        try
        {
            InetAddress host = InetAddress.getByName(address.substring(0, i2).replace(',', '.'));
            int hi = Integer.parseInt(address.substring(i2 + 1, i1));
            int lo = Integer.parseInt(address.substring(i1 + 1));
            // Each port byte must be between 0 and 255, and port 0 is refused.
            if(hi < 0 || hi > 255 || lo < 0 || lo > 255 || (hi == 0 && lo == 0))
            {
                return "500 'PORT " + address + "': command not understood.";
            }
            // The data host must be the same address the control connection comes from.
            if(!host.equals(socket.getInetAddress()))
            {
                return "501 'PORT " + address + "': address does not match the control connection.";
            }
            dataHost = host;
            dataPort = hi * 256 + lo;
            return "200 PORT command successful.";
        }
        catch(NumberFormatException e)
        {
            return "500 'PORT " + address + "': command not understood.";
        }
    }
    
    /**
     * Any earlier passive listener is closed before a new one is opened. The reply splits the port
     * into high and low bytes: port 50000 is sent as 195,80, since 195*256+80 = 50000.
     */
    public String PASV(String dummy) throws IOException
    {
        if(passive != null)
        {
            passive.psock.close();
        }
        passive = new Passive(this);
        passive.listen();
        int pport = passive.getPort();
        InetAddress paddr = passive.getInetAddress();
        String addrStr = paddr.getHostAddress().replace('.', ',');
        return "227 Entering Passive Mode (" + addrStr + ',' + (pport >> 8) + ',' + (pport & 0xff) + ")";
    }
    
    /**
     * Sends a readable object over a new data connection, starting at the REST offset. If the
     * object cannot be read, the reply tells a directory apart from other failures. An error
     * during the read still closes the connection and clears the offset, and then reaches run's
     * handler as a 550 reply.
     */
    public String RETR(String name) throws Exception
    {
        name = makePath(name);
        VirtualObject obj = server.produceObject(name, user);
        if(!obj.canRead())
        {
            if(obj.canList())
            {
                return "550 '" + name + "' is a directory.";
            } else
            {
                return "553 '" + name + "': cannot read.";
            }
        }
        Socket dataConnection = buildDataConnection(name, getDataType(), obj.size());
        OutputStream out = dataConnection.getOutputStream();
        try
        {
            obj.read(out, dataMode, restartOffset);
        }
        finally
        {
            restartOffset = 0L;
            dataConnection.close();
        }
        return "226 " + getDataType() + " transfer complete.";
    }
    
    /**
     * Stores the starting offset for the next transfer. A negative value is refused and resets the
     * offset to zero; text that is not a number leaves the earlier value in place.
     */
    public String REST(String arg)
    {
        try
        {
            restartOffset = Long.parseLong(arg);
        }
        catch(NumberFormatException e)
        {
            return "501 '" + arg + "': not a number.";
        }
        if(restartOffset < 0L)
        {
            restartOffset = 0L;
            return "501 '" + arg + "': negative offsets not allowed.";
        } else
        {
            return "350 Restarting at " + restartOffset + ". Send STOR or RETR to initiate transfer.";
        }
    }
    
    public String STOR(String name) throws Exception
    {
        name = makePath(name);
        VirtualObject obj = server.produceObject(name, user);
        if(!obj.canWrite())
        {
            if(obj.canList())
            {
                return "550 '" + name + "' is a directory.";
            } else
            {
                return "553 '" + name + "': cannot write.";
            }
        }
        Socket dataConnection = buildDataConnection(name, getDataType(), -1L);
        InputStream in = dataConnection.getInputStream();
        // Unlike RETR and APPE, any exception during the upload is caught here and reported as 553
        // rather than passed on to run.
        boolean failed;
        try
        {
            obj.write(in, dataMode, restartOffset);
            failed = false;
        }
        catch(Exception e)
        {
            failed = true;
        }
        restartOffset = 0L;
        dataConnection.close();
        if(failed)
        {
            return "553 '" + name + "': data transfer failed.";
        } else
        {
            return "226 " + getDataType() + " transfer complete.";
        }
    }
    
    public String APPE(String name) throws Exception
    {
        name = makePath(name);
        VirtualObject obj = server.produceObject(name, user);
        if(!obj.canWrite())
        {
            if(obj.canList())
            {
                return "550 '" + name + "' is a directory.";
            } else
            {
                return "553 '" + name + "': cannot write.";
            }
        }
        Socket dataConnection = buildDataConnection(name, getDataType(), -1L);
        InputStream in = dataConnection.getInputStream();
        try
        {
            // Passes -1 as the offset instead of the REST value, but still clears any pending
            // offset afterwards.
            obj.write(in, dataMode, -1L);
        }
        finally
        {
            restartOffset = 0L;
            dataConnection.close();
        }
        return "226 " + getDataType() + " transfer complete.";
    }
    
    public String SIZE(String name) throws Exception
    {
        name = makePath(name);
        VirtualObject obj = server.produceObject(name, user);
        if(!obj.canRead())
        {
            return "553 '" + name + "': cannot read.";
        } else
        {
            return "213 " + obj.size();
        }
    }
    
    public String MDTM(String name) throws Exception
    {
        name = makePath(name);
        VirtualObject obj = server.produceObject(name, user);
        if(!obj.canRead() && !obj.canList())
        {
            return "553 '" + name + "': cannot read.";
        }
        // Formats the time as YYYYMMDDhhmmss in the JVM's default time zone. Calendar months count
        // from 0, hence the +1. The two-digit formatter turns 7 into "07", and with grouping
        // turned off the year has no separator.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(obj.lastModified()));
        NumberFormat f02 = NumberFormat.getInstance();
        f02.setGroupingUsed(false);
        f02.setMinimumIntegerDigits(2);
        return "213 " + cal.get(Calendar.YEAR) + f02.format(cal.get(Calendar.MONTH) + 1) + f02.format(cal.get(Calendar.DAY_OF_MONTH)) + f02.format(cal.get(Calendar.HOUR_OF_DAY)) + f02.format(cal.get(Calendar.MINUTE)) + f02.format(cal.get(Calendar.SECOND));
    }
    
    public String NLST(String name) throws Exception
    {
        return LIST(name, false);
    }
    
    public String LIST(String name) throws Exception
    {
        return LIST(name, true);
    }
    
    public String SYST(String name) throws IOException
    {
        // Fixed system type reply.
        return "215 UNIX Type: L8 Harbor-FTPServer v2.0.2";
    }
    
    public String RNFR(String name) throws IOException, FTPException
    {
        name = makePath(name);
        VirtualObject obj = server.produceObject(name, user);
        if(obj.canRead() || obj.canList())
        {
            renameName = name;
            return "350 File exists, ready for destination name.";
        } else
        {
            return "550 '" + name + "': File not accessible.";
        }
    }
    
    /**
     * Renames the object saved by RNFR. The source object is built again from the stored path and
     * is not checked here; failures come from renameTo as FTPException.
     */
    public String RNTO(String name) throws FTPException
    {
        if(renameName == null) 
        {
            return "503 Bad sequence of commands: RNFR expected.";
        }
        name = makePath(name);
        VirtualObject dest = server.produceObject(name, user);
        VirtualObject src = server.produceObject(renameName, user);
        src.renameTo(dest);
        return "250 RNTO command successful.";
    }
    
    /**
     * Refuses a name that can already be read or listed; otherwise it creates the directory.
     */
    public String MKD(String name) throws FTPException
    {
        name = makePath(name);
        VirtualObject obj = server.produceObject(name, user);
        if(obj.canRead() || obj.canList())
        {
            return "550 '" + name + "': File already exists.";
        } else
        {
            obj.mkdir();
            return "257 MKD command successful.";
        }
    }
    
    /**
     * Same checks and action as MKD under the older command name; only the reply text differs.
     */
    public String XMKD(String name) throws FTPException
    {
        name = makePath(name);
        VirtualObject obj = server.produceObject(name, user);
        if(obj.canRead() || obj.canList())
        {
            return "550 '" + name + "': File already exists.";
        } else
        {
            obj.mkdir();
            return "257 XMKD command successful.";
        }
    }
    
    /**
     * DELE and RMD both call delete on the object once it can be read or listed; whether files or
     * directories are accepted is left to the object.
     */
    public String DELE(String name) throws FTPException
    {
        name = makePath(name);
        VirtualObject obj = server.produceObject(name, user);
        if(!obj.canRead() && !obj.canList())
        {
            return "550 '" + name + "': File not accessible.";
        } else
        {
            obj.delete();
            return "250 DELE command successful.";
        }
    }
    
    public String RMD(String name) throws FTPException
    {
        name = makePath(name);
        VirtualObject obj = server.produceObject(name, user);
        if(!obj.canRead() && !obj.canList())
        {
            return "550 '" + name + "': File not accessible.";
        } else
        {
            obj.delete();
            return "250 RMD command successful.";
        }
    }
    
    public String HELP(String name) throws FTPException
    {
        return HELP(name, false);
    }
    
    public String SITE_HELP(String name) throws FTPException
    {
        return HELP(name, true);
    }
    
    public String NOOP(String arg)
    {
        return "200 NOOP command successful.";
    }
    
    /**
     * Reports the MIME type of a readable object that is not a directory, on a single line.
     */
    public String SITE_MIME(String arg) throws FTPException
    {
        String name = makePath(arg);
        VirtualObject obj = server.produceObject(name, user);
        if(obj.canList())
        {
            return "550 '" + name + "': is a directory.";
        }
        if(!obj.canRead())
        {
            return "550 '" + name + "': File not accessible.";
        } else
        {
            return "213 " + obj.getMimeType().replace('\n', ' ') + ".";
        }
    }
    
    
    /**
     * Shared by NLST and LIST. A name with wildcard characters (*, ?, [, {) or a leading ~ is
     * passed to the object as a pattern and matched within the current directory; any other name
     * is resolved by makePath. The listing always goes over a data connection labelled ASCII, and
     * IOExceptions become 550 replies here.
     */
    protected String LIST(String name, boolean verbose) throws Exception
    {
        String patt = null;
        if(name == "" || name == null)
        {
            name = path;
        } else
        {
            if(name.indexOf('*') < 0 && name.indexOf('?') < 0 && name.indexOf('[') < 0 && !name.startsWith("~") && name.indexOf('{') < 0)
            {
                name = makePath(name);
            } else
            {
                patt = name;
                name = path;
            }
        }
        if(debug())
        {
            FTPConfig.log("Listing: " + name);
        }
        try
        {
            VirtualObject obj = server.produceObject(name, user);
            if(!obj.canList())
                return "550 '" + name + "': not a directory.";
            Socket dataConnection = buildDataConnection(name, "ASCII", -1L);
            OutputStream out = dataConnection.getOutputStream();
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(out));
            try
            {
                obj.list(writer, patt, verbose);
                // Closing the writer flushes the buffered listing before the data socket is
                // closed.
                writer.close();
            }
            finally
            {
                dataConnection.close();
            }
            return "226 ASCII transfer complete.";
        }
        catch(IOException e)
        {
            return "550 " + e.getMessage().replace('\n', ' ');
        }
    }
    
    /**
     * With a name, it looks up the matching public help field by reflection; for example, "HELP
     * cwd" reads CWD_HELP, and a missing field gives 502. Without a name, it lists every public
     * command method in rows of eight columns, each eight characters wide. getMethods returns
     * methods in no set order, so the order of the list can change.
     */
    protected String HELP(String name, boolean isSite)
    {
        if(name != null)
        {
            name = name.toUpperCase();
            try
            {
                Field f = getClass().getField((isSite ? "SITE_" : "") + name + "_HELP");
                if(isSite)
                    return "214 SITE " + f.get(this);
                else
                    return "214 " + f.get(this);
            }
            catch(Exception e)
            {
                return "502 '" + name + "': No help available.";
            }
        }
        StringBuffer buffer = new StringBuffer();
        int col;
        if(isSite)
        {
            buffer.append("214-The following site commands are implemented:");
            col = 0;
        } else
        {
            // QUIT and SITE have no methods of their own, so they are written in by hand and take
            // the first two columns.
            buffer.append("214-The following commands are implemented:\r\n   QUIT    SITE    ");
            col = 2;
        }
        Method methods[] = getClass().getMethods();
        for(int i = 0; i < methods.length; i++)
        {
            Class param[] = methods[i].getParameterTypes();
            String cmd = methods[i].getName();
            // Only methods shaped like commands count; in site mode they must start with "SITE_",
            // which is stripped, and in plain mode those are left out.
            if(param.length == 1 && param[0] == String.class && cmd.equals(cmd.toUpperCase()))
            {
                if(isSite)
                {
                    if(!cmd.startsWith("SITE_"))
                        continue;
                    cmd = cmd.substring(5);
                } else
                    if(cmd.startsWith("SITE_"))
                        continue;
                if(col == 0)
                    buffer.append("\r\n   ");
                buffer.append(cmd);
                buffer.append(' ');
                for(int k = cmd.length(); k < 7; k++)
                    buffer.append(' ');
                if(++col == 8)
                    col = 0;
            }
        }
        buffer.append("\r\n214 Use '" + (isSite ? "SITE " : "") + "HELP command' for more information.");
        return buffer.toString();
    }
    
    // Passive mode support
    
    static class Passive extends Thread
    {
        /**
         * Listener with a backlog of one, bound to the local address of the control connection, so
         * the address in the 227 reply is one the client already reached.
         */
        ServerSocket psock;
        Socket dataSocket;
        Exception error;
        private final FTPConnection connection;
        
        Passive(FTPConnection connection) throws IOException
        {
            this.connection = connection;
            
            psock = new ServerSocket(0, 1, connection.socket.getLocalAddress());
            // If nobody connects within 60 seconds, accept throws; the exception is stored and
            // thrown again by getConnection.
            psock.setSoTimeout(60000);
        }
        
        int getPort() throws IOException
        {
            return psock.getLocalPort();
        }
        
        InetAddress getInetAddress() throws IOException
        {
            return psock.getInetAddress();
        }
        
        void listen()
        {
            start();
        }
        
        /**
         * Waits until run has stored a socket or an error. Both methods are synchronized: run
         * usually holds the monitor while it accepts, so a caller blocks until it finishes, and if
         * the caller gets the monitor first, wait releases it and notify wakes it.
         */
        synchronized Socket getConnection() throws Exception
        {
            while(dataSocket == null && error == null)
                wait();
            if(error != null) {
                throw error;
            }
            return dataSocket;
        }
        
        /**
         * Accepts the one data connection for this PASV, then closes the listener, so each PASV
         * serves at most one transfer.
         */
        public synchronized void run()
        {
            try
            {
                dataSocket = psock.accept();
                if(dataSocket == null)
                {
                    throw new IOException("Internal error: no connection!");
                }
                // only the client of the control connection may connect
                while(!dataSocket.getInetAddress().equals(connection.socket.getInetAddress()))
                {
                    dataSocket.close();
                    dataSocket = psock.accept();
                }
            }
            catch(Exception e)
            {
                error = e;
            }
            try
            {
                psock.close();
            }
            catch(IOException e)
            {
            }
            notify();
        }
    }
}
