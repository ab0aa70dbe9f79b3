/*
 * Speaks the VXI-11 core channel protocol over ONC RPC to an instrument behind a GPIB-Ethernet
 * controller. openDevice builds the controller, opens a TCP RPC client on the controller's core
 * channel port and then creates a link, keeping its id and maximum receive size in fields. write,
 * read and readStatus all send through call, which reopens the client and link when the link is
 * closed or an RPC fails once. closeDevice destroys the link and closes the client, and
 * discoverDevices probes a numbered range of device names.
 */
package ex.util.vxi11Instruments;

import jGpibEnet.GpibEnetDriver;
import jGpibEnet.GpibEnetException;
import jGpibEnet.controllers.ControllerFactory;
import jGpibEnet.controllers.ControllerIfc;
import jGpibEnet.controllers.ControllerType;
import jGpibEnet.dataTypes.ParamsIfc;
import jGpibEnet.dataTypes.TypeLinkParams;
import jGpibEnet.dataTypes.TypeLinkResp;
import jGpibEnet.dataTypes.TypeReadParams;
import jGpibEnet.dataTypes.TypeReadResp;
import jGpibEnet.dataTypes.TypeWriteParams;
import jGpibEnet.dataTypes.TypeWriteResp;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.acplt.oncrpc.OncRpcClient;
import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.OncRpcTcpClient;
import org.acplt.oncrpc.XdrAble;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;
import org.acplt.oncrpc.XdrInt;

public class GenericVxi11Driver extends GpibEnetDriver {

    /**
     * RPC program number of the core channel, passed when the TCP client is created.
     */
    private final int coreChanProgNumber = 0x607AF;
    /**
     * Link id returned by create_link; call copies it into each request's parameters, so the id
     * from a reconnect is used.
     */
    private int linkId;
    private OncRpcClient client;
    private ControllerIfc controller;
    /**
     * Maximum receive size reported at link creation; write rejects longer strings and read caps
     * its requested size to it.
     */
    private int maxLenOfWrite;
    private int abortPort;
    /**
     * I/O timeout in milliseconds sent with each write, read and status request; every openDevice
     * overload overwrites the 30000 default.
     */
    private int timeoutms = 30000;
    /**
     * Lock timeout in milliseconds sent with link creation and with every write and read.
     */
    private int lockTimeout = 10000;
    /**
     * Whether create_link asks for an exclusive lock; each openDevice overload sets it.
     */
    private boolean lock = false;
    /**
     * Read termination character, ASCII 10 (newline); it only ends a read because read sets the
     * termchar flag.
     */
    private byte readTermChar = 10;
    /**
     * Device name that call uses to recreate the link; only createLink(int) assigns this field.
     */
    private String deviceStr = "";
    /**
     * True between a successful create_link and destroyLink; call reopens the link while it is
     * false, and discoverDevices checks it to choose between closeDevice and closeClient.
     */
    private boolean linkOpen = false;
    private static Logger logger = Logger.getLogger("GenericVxi11Driver");
    
    /**
     * Identity fields left empty here and filled by subclass constructors.
     */
    public String manufacturer, model, serial, version;

    /**
     * Creates a new instance without a controller type
     */
    public GenericVxi11Driver() {
        super(null);
    }

    /**
     * Constructor for ICS8065 controllers
     *
     * @param ipAddress - the TCP/IP address of the GPIB-Ethernet interface
     */
    public GenericVxi11Driver(String ipAddress) {
        super(ControllerType.ICS8065, ipAddress);
    }

    /**
     * Constructor for a given controller type
     *
     * @param type - the controller type
     * @param ipAddress - the TCP/IP address of the GPIB-Ethernet interface
     */
    public GenericVxi11Driver(ControllerType type, String ipAddress) {
        super(type, ipAddress);
    }

    // <editor-fold defaultstate="collapsed" desc="overryde Open device">
    /**
     * Method used for opening the device
     *
     * @param deviceStr - device string ("gpib0,1","gpib0,2" or "inst1" )
     * @param timeOutms - I/O timeout in milliseconds
     * @param lock - whether to request an exclusive lock
     * @throws GpibEnetException if an error occured while connecting to the
     * device
     */
    public void openDevice(String deviceStr, int timeOutms, boolean lock) throws GpibEnetException {

        // A fresh controller is built on every open; it supplies the core channel port and
        // interface name used below.
        controller = new ControllerFactory().getController(getControllerType(), getIpAddress(), getCommTimeoutParam());
        timeoutms = timeOutms;
        this.lock = lock;
        // The client must exist before createLink, which issues create_link through it.
        openNewClient();
        createLink(deviceStr);
    }

    /**
     * Method used for opening the device
     *
     * @param deviceStr - device string ("gpib0,1","gpib0,2" or "inst1" )
     * @param timeOutms - I/O timeout in milliseconds
     * @throws GpibEnetException if an error occured while connecting to the
     * device
     */
    public void openDevice(String deviceStr, int timeOutms) throws GpibEnetException {

        controller = new ControllerFactory().getController(getControllerType(), getIpAddress(), getCommTimeoutParam());
        timeoutms = timeOutms;
        // This overload never requests a lock, even if an earlier open on this object did.
        this.lock = false;
        openNewClient();
        createLink(deviceStr);
    }

    /**
     * Method used for opening the device
     *
     * @param gpibAddr - (0..30)
     * @param timeOutms - I/O timeout in milliseconds
     * @throws GpibEnetException if an error occured while connecting to the
     * device
     */
    @Override
    public void openDevice(int gpibAddr, int timeOutms) throws GpibEnetException {

        controller = new ControllerFactory().getController(getControllerType(), getIpAddress(), getCommTimeoutParam());
        timeoutms = timeOutms;
        this.lock = false;
        openNewClient();
        // The numeric address is range-checked and turned into a device name before the link is
        // created.
        createLink(gpibAddr);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="create link">
    private void openNewClient() throws GpibEnetException {

        int coreChanPortNum = controller.getCoreChanPortNum();
        // Any existing client is closed first, so repeated opens and reconnects do not keep the
        // old client open.
        closeClient();

        try {
            // Connects to program coreChanProgNumber, version 1, on the controller's core channel
            // port; any failure, including an unresolvable host name, becomes GpibEnetException.
            client = new OncRpcTcpClient(InetAddress.getByName(getIpAddress()), coreChanProgNumber, 1, coreChanPortNum, 0, 5000);
            logger.fine("Client Open - Prog Num:" + coreChanProgNumber + "  PortNum:" + coreChanPortNum);
        } catch (Exception ex1) {
            throw new GpibEnetException("Error Connecting To Interface " + ex1.getMessage());
        }
    }

    private void closeClient() {
        // Close errors are only logged, so this cleanup never throws, and a null client is
        // skipped.
        if (client != null) {
            try {
                client.close();
            } catch (OncRpcException ex) {
                logger.log(Level.WARNING, ex.getMessage(), ex);
            }
        }
    }

    private void createLink(int gpibAddress) throws GpibEnetException {

        // Addresses 0 to 30 are accepted; e.g. 5 with an interface name of gpib0 gives the device
        // name "gpib0,5".
        if (gpibAddress < 0 || gpibAddress > 30) {
            throw new GpibEnetException("GpibAddres Is out of Range");
        }
        deviceStr = controller.getInterfaceName() + "," + gpibAddress;

        createLink(deviceStr);
    }

    /**
     * The parameter shadows the deviceStr field, so this overload leaves the field at its previous
     * value.
     */
    private void createLink(String deviceStr) throws GpibEnetException {

        TypeLinkParams par = new TypeLinkParams(0, lock, lockTimeout, deviceStr);
        TypeLinkResp res = new TypeLinkResp();
        try {
            // create_link
            client.call(10, par, res);
        } catch (OncRpcException ex1) {
            throw new GpibEnetException("Error Creating Link " + ex1.getMessage());
        }
        // A transport failure and a nonzero error code in the reply both end as GpibEnetException,
        // and in either case no link state is stored and linkOpen stays unchanged.
        if (res.getError() > 0) {
            throw new GpibEnetException("Error Creating Link - ErrorCode:" + res.getError());
        }
        logger.fine("Create Link");
        linkOpen = true;
        linkId = res.getLinkId();
        // The reply's maximum receive size becomes the limit on write length and on read request
        // size.
        maxLenOfWrite = res.getMaxRecvSize();
        abortPort = res.getAbortPort();
    }
//</editor-fold>

    /**
     * Writes string to device
     *
     * @param data
     * @throws GpibEnetException when an error occured while writing to the
     * device
     */
    @Override
    public void write(String data) throws GpibEnetException {

        // Flags value 8 sets the END indicator, so the device sees the last byte as the end of the
        // message.
        int deviceFlags = createDeviceFlags(false, true, false);
        // Length is checked in characters before anything is sent; e.g. a 2000-character string
        // against a limit of 1024 throws without any RPC.
        if (data.length() > maxLenOfWrite) {
            throw new GpibEnetException("Length Of Data Exceeds Maximum Write Length Of " + maxLenOfWrite);
        }
        TypeWriteParams wp = new TypeWriteParams(linkId, timeoutms, lockTimeout, deviceFlags, data);
        TypeWriteResp res = new TypeWriteResp();

        // device_write
        call(11, wp, res);
        logger.fine("WRITE:" + data);
        // The reply's error code is checked here because call only throws on transport failures.
        if (res.getError() > 0) {
            throw new GpibEnetException("Error Writing To Device - ErrorCode:" + res.getError());
        }
    }

    /**
     * Reads string from device
     *
     * @return - read data
     * @throws GpibEnetException when an error occured while reading from the
     * device
     */
    @Override
    public String read(int size) throws GpibEnetException {

        String retValue = "";
        // Flags value 128 makes readTermChar end the read.
        int deviceFlags = createDeviceFlags(false, false, true);
        TypeReadResp res;
        TypeReadParams rp;

        // Requests are capped at the link's maximum size; e.g. size 80 with a limit of 1024 stays
        // 80, while 4096 becomes 1024.
        if (size > maxLenOfWrite) {
            size = maxLenOfWrite;
        }
        rp = new TypeReadParams(linkId, size, timeoutms, lockTimeout, deviceFlags, readTermChar);
        // The same request is resent and each reply's data appended until the reason field has any
        // of its low three bits set (requested count, termination character or END in VXI-11); a
        // reason of 0 means more data is pending.
        do {
            res = new TypeReadResp();
            // device_read
            call(12, rp, res);
            retValue += res.getData();
            logger.finest("Bytes Read:" + res.getNumByteRec() + "  Reason:" + res.getReason());
            // The exception discards the data accumulated so far, including this reply's.
            if (res.getError() > 0) {
                throw new GpibEnetException("Error Reading From Device - ErrorCode:" + res.getError());
            }
        } while ((res.getReason() & 0x7) == 0);
        logger.fine("READ:" + retValue);
        return retValue;
    }
    
    /**
     * Sends one RPC with the current link id, first reopening the client and link if the link is
     * closed. On an RPC failure it reconnects once and retries, and a second failure throws
     * GpibEnetException. Error codes inside the reply are left to the caller.
     */
    private void call(int procedureNumber, ParamsIfc params, XdrAble results) throws GpibEnetException {
        int counter = 0;

        if (!linkOpen) {
            openNewClient();
            createLink(deviceStr);
        }

        while (true) {
            try {
                // Set on every attempt because a reconnect changes linkId.
                params.setLinkId(linkId);
                client.call(procedureNumber, params, results);
                break;
            } catch (OncRpcException ex1) {
                if (counter > 0) {
                    throw new GpibEnetException("Error Communication With Deivice " + ex1.getMessage());
                }
                openNewClient();
                createLink(deviceStr);
                counter++;
                if (counter >= 2) {
                    break;
                }
            }
        }
    }

    /**
     * Builds the VXI-11 device flags word from 1 for waitlock, 8 for END and 128 for termchrset;
     * e.g. (false, true, true) gives 136.
     */
    private int createDeviceFlags(boolean waitLock, boolean writeEndInd, boolean readTermChrSet) {

        int retValue = 0;

        if (waitLock) {
            retValue += 1;
        }

        if (writeEndInd) {
            retValue += 8;
        }

        if (readTermChrSet) {
            retValue += 128;
        }
        return retValue;
    }

    public String ident() throws Exception {
        // Sends the IEEE 488.2 identification query, reading with a requested size of 80.
        return query("*IDN?\n");
    }
    
    public String query(String scpi) throws Exception {
        return query(scpi, 80);
    }
    
    public String query(String scpi, int readbackLen) throws Exception {
        // Write then read on the same link; the read size is capped by maxLenOfWrite as in read.
        write(scpi);
        return read(readbackLen);
    }

    @Override
    public void closeDevice() {
        destroyLink();
    }

    /**
     * destroy_link failures are logged, not thrown, and the client is closed and linkOpen cleared
     * in every case, so the next call reopens everything.
     */
    private void destroyLink() {
        XdrInt id = new XdrInt(linkId);
        XdrInt res = new XdrInt();
        try {
            // destroy_link
            client.call(23, id, res);
        } catch (OncRpcException ex1) {
            logger.log(Level.SEVERE, ex1.getMessage(), ex1);
        }
        closeClient();
        logger.fine("Destroy Link");
        linkOpen = false;
    }
    
    /**
     * Parameter record for device_readstb; call overwrites lid with the current link id before
     * sending.
     */
    private class StatusParams implements XdrAble, ParamsIfc {

        public int lid, flags, lock_to, io_to;

        public StatusParams(int lid, int flags, int lock_to, int io_to) {
            this.lid = lid;
            this.flags = flags;
            this.lock_to = lock_to;
            this.io_to = io_to;
        }
        
        @Override
        public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, IOException {
            lid = xdr.xdrDecodeInt();
            flags = xdr.xdrDecodeInt();
            lock_to = xdr.xdrDecodeInt();
            io_to = xdr.xdrDecodeInt();
        }

        @Override
        public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException {
            // Fields are encoded in the order lid, flags, lock timeout, I/O timeout, and xdrDecode
            // reads them back in that same order.
            xdr.xdrEncodeInt(lid);
            xdr.xdrEncodeInt(flags);
            xdr.xdrEncodeInt(lock_to);
            xdr.xdrEncodeInt(io_to);
        }

        @Override
        public int getLinkId() {
            return lid;
        }

        @Override
        public void setLinkId(int lid) {
            this.lid = lid;
        }
    }
    
    /**
     * Reply record for device_readstb: an error code followed by the status byte.
     */
    private class StatusResult implements XdrAble {
        public int error = 0;
        public byte stb = 0;
        
        @Override
        public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, java.io.IOException {
            error = xdr.xdrDecodeInt();
            stb = xdr.xdrDecodeByte();
        }
        
        @Override
        public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, java.io.IOException {
            xdr.xdrEncodeInt(error);
            xdr.xdrEncodeByte(stb);
        }
    }

    private int readStatus() throws GpibEnetException, OncRpcException {
    
        // Flags 0, with timeoutms used as both the lock and the I/O timeout.
        StatusParams params = new StatusParams(linkId, 0, timeoutms, timeoutms);
        StatusResult res = new StatusResult();
        // device_readstb
        call(13, params, res);
        logger.fine("Read STB");
        if (res.error > 0) {
            throw new GpibEnetException(String.format(Locale.US, "Failed to read STB: %d", res.error));
        }
        return res.stb;
    }
    
    /**
     * Probes device names prefix+0 through prefix+(max-1), each on its own driver with a 100 ms
     * timeout and no lock, and keeps a name when its link opens and its status byte reads without
     * error. E.g. prefix "gpib0," and max 3 try gpib0,0, gpib0,1 and gpib0,2; a max of 0 or less
     * returns an empty list.
     */
    public static Collection<String> discoverDevices(String host, String prefix, int max) {
        Collection<String> devices = new ArrayList<>();
        GenericVxi11Driver d;
        
        for (int i = 0; i < max; i++) {
            d = new GenericVxi11Driver(ControllerType.AglientE5810A, host);
            
            try {
                String dev = String.format(Locale.US, "%s%d", prefix, i);
                d.openDevice(dev, 100, false);
                d.readStatus();
                devices.add(dev);
            } catch (GpibEnetException | OncRpcException exp) {
                // no device at this address
            } finally {
                // A created link is destroyed; if only the client opened, or nothing did,
                // closeClient handles it.
                if (d.linkOpen) {
                    d.closeDevice();
                } else {
                    d.closeClient();
                }
            }
            
        }
        
        return devices;
    }
}
