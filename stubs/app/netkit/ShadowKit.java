// Stands for the network protocol calls of the maker's native library behind com.alrinex.ndklibs.Kit (FTP/FTPS, SFTP, SMB, NFS), done with commons-net, Apache MINA sshd-sftp, jcifs-ng and nfs-client (NFSv3),
// and for its static calls: NetBIOS discovery (jcifs-ng, on loopback only), the QR code PNG (zxing) and the PuTTY key (MINA sshd).
package app.netkit;

import com.alrinex.ndklibs.Config;
import com.alrinex.ndklibs.DownloadDataHandler;
import com.alrinex.ndklibs.FileHandle;
import com.alrinex.ndklibs.FileMeta;
import com.alrinex.ndklibs.Kit;
import com.alrinex.ndklibs.ProgressHandler;
import com.alrinex.ndklibs.Server;
import com.alrinex.fileexplorer.nbt.NbtInfo;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.emc.ecs.nfsclient.nfs.NfsGetAttributes;
import com.emc.ecs.nfsclient.nfs.NfsSetAttributes;
import com.emc.ecs.nfsclient.nfs.NfsType;
import com.emc.ecs.nfsclient.nfs.io.Nfs3File;
import com.emc.ecs.nfsclient.nfs.io.NfsFileInputStream;
import com.emc.ecs.nfsclient.nfs.io.NfsFileOutputStream;
import com.emc.ecs.nfsclient.nfs.nfs3.Nfs3;
import com.emc.ecs.nfsclient.rpc.CredentialUnix;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import jcifs.CIFSContext;
import jcifs.NetbiosAddress;
import jcifs.SmbConstants;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.dcerpc.DcerpcHandle;
import jcifs.dcerpc.msrpc.MsrpcShareEnum;
import jcifs.smb.FileEntry;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import net.i2p.crypto.eddsa.EdDSAPrivateKey;
import net.i2p.crypto.eddsa.EdDSAPublicKey;
import net.i2p.crypto.eddsa.spec.EdDSAPrivateKeySpec;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.util.buffer.Buffer;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.apache.sshd.common.util.security.SecurityUtils;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.SftpClientFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Kit's connection calls, per Config.protocol: 1 FTP, 2 FTPS explicit, 3 FTPS implicit, 6 FTPS when offered,
 * 4 SFTP, 7 NFS, anything else SMB. Paths are the full remote paths the providers build ("/share/dir/" for
 * SMB). Each call connects and disconnects, except that a file opened by openFile keeps the connection
 * until closeFile. Times are seconds, but FTP listings give milliseconds (as RemoteFileProvider2 reads them).
 */
@Implements(value = Kit.class, isInAndroidSdk = false)
public class ShadowKit {
    private static final int CHUNK = 64 * 1024;
    private static SshClient sshClient;

    @RealObject private Kit kit;
    private Conn conn;
    private String readPath;
    private InputStream reader;
    private long readPos;

    /** One connection to a server. */
    abstract static class Conn {
        abstract FileMeta[] list(String dir) throws Exception;
        abstract String home() throws Exception;
        abstract void mkdir(String path) throws Exception;
        abstract void rm(String path) throws Exception;
        abstract void rmdir(String path) throws Exception;
        abstract void rename(String from, String to) throws Exception;
        abstract void touch(String path, long seconds) throws Exception;
        abstract long size(String path) throws Exception;
        abstract InputStream in(String path, long offset) throws Exception;
        abstract OutputStream out(String path) throws Exception;
        /** Ends a transfer after its stream is closed. */
        void done() throws Exception {}
        abstract void close();
    }

    interface Op<T> { T run(Conn c) throws Exception; }

    private <T> T call(Op<T> op) throws Exception {
        try {
            if (conn == null) conn = connect(kit.getConfig());
            return op.run(conn);
        } finally {
            if (reader == null && conn != null) { conn.close(); conn = null; }
        }
    }

    private static String strip(String p) {
        return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    private static Conn connect(Config cfg) throws Exception {
        switch (cfg.protocol) {
            case 1: case 2: case 3: case 6: return new Ftp(cfg);
            case 4: return new Sftp(cfg);
            case 7: return new Nfs(cfg);
            default: return new Smb(cfg);
        }
    }

    @Implementation
    protected String getHomePath() throws Exception { return call(Conn::home); }

    @Implementation
    protected FileMeta[] contentsOfDirectory(String fullPath) throws Exception { return call(c -> c.list(fullPath)); }

    @Implementation
    protected boolean createFolder(String fullpath) throws Exception { return call(c -> { c.mkdir(fullpath); return true; }); }

    @Implementation
    protected boolean deleteFile(String fullpath) throws Exception { return call(c -> { c.rm(fullpath); return true; }); }

    @Implementation
    protected boolean deleteFolder(String fullpath) throws Exception { return call(c -> { c.rmdir(fullpath); return true; }); }

    @Implementation
    protected boolean renamePath(String fullpath, String newPath) throws Exception {
        return call(c -> { c.rename(fullpath, newPath); return true; });
    }

    @Implementation
    protected boolean updateTimestamp(String fullpath, double creationTime, double modificationTime) throws Exception {
        return call(c -> { c.touch(fullpath, (long) modificationTime); return true; });
    }

    @Implementation
    protected boolean downloadToLocal(String remotePath, String localPath, long fileSize, ProgressHandler progress) {
        try {
            return call(c -> {
                long total = fileSize > 0 ? fileSize : c.size(remotePath);
                File local = new File(localPath);
                if (local.getParentFile() != null) local.getParentFile().mkdirs();
                try (InputStream in = c.in(remotePath, 0); OutputStream out = new FileOutputStream(local)) {
                    if (!copy(in, out, total, progress)) return false;
                }
                c.done();
                return true;
            });
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Empty localPath makes an empty remote file. */
    @Implementation
    protected boolean uploadFile(String localPath, String remotePath, long totalSize, ProgressHandler progress) throws Exception {
        return call(c -> {
            File local = new File(localPath);
            try (InputStream in = localPath.isEmpty() ? new ByteArrayInputStream(new byte[0]) : new FileInputStream(local);
                 OutputStream out = c.out(remotePath)) {
                if (!copy(in, out, totalSize > 0 ? totalSize : local.length(), progress)) return false;
            }
            c.done();
            return true;
        });
    }

    /** The remote path comes first here, as every caller passes it. */
    @Implementation
    protected boolean uploadFromLocal(String remotePath, String localPath, ProgressHandler progress) {
        try {
            return uploadFile(localPath, remotePath, 0, progress);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Implementation
    protected FileHandle openFile(String fullPath) {
        try {
            FileHandle handle = new FileHandle();
            handle.file_size = call(c -> c.size(fullPath));
            closeFile(null);
            readPath = fullPath;
            return handle;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Delivers up to {@code reserved} bytes from {@code offset}, until the handler returns false or the file ends. */
    @Implementation
    protected boolean readData(FileHandle handle, long offset, long reserved, DownloadDataHandler handler) throws Exception {
        if (readPath == null) throw new IOException("File is not open");
        if (conn == null) conn = connect(kit.getConfig());
        if (reader == null || readPos != offset) {
            if (reader != null) { reader.close(); conn.done(); }
            reader = conn.in(readPath, offset);
            readPos = offset;
        }
        return deliver(reader, offset, reserved, handler, null);
    }

    @Implementation
    protected void closeFile(FileHandle handle) {
        try {
            if (reader != null) { reader.close(); conn.done(); }
        } catch (Exception ignored) {
        }
        reader = null;
        readPath = null;
        if (conn != null) { conn.close(); conn = null; }
    }

    @Implementation
    protected boolean downloadData(String fullPath, long offset, long reqSize, DownloadDataHandler readCallback,
                                   ProgressHandler progress) throws Exception {
        return call(c -> {
            try (InputStream in = c.in(fullPath, offset)) {
                deliver(in, offset, reqSize, readCallback, progress);
            }
            c.done();
            return true;
        });
    }

    private boolean deliver(InputStream in, long offset, long size, DownloadDataHandler handler, ProgressHandler progress)
            throws IOException {
        byte[] buf = new byte[CHUNK];
        long done = 0;
        while (size <= 0 || done < size) {
            int n = in.read(buf, 0, (int) (size <= 0 ? CHUNK : Math.min(CHUNK, size - done)));
            if (n < 0) break;
            done += n;
            if (in == reader) readPos += n;
            if (!handler.handler(ByteBuffer.wrap(buf, 0, n), offset + done - n, n)) break;
            if (progress != null && !progress.handler(done, size)) break;
        }
        return true;
    }

    /** False when the progress handler stops the transfer. */
    private static boolean copy(InputStream in, OutputStream out, long total, ProgressHandler progress) throws IOException {
        byte[] buf = new byte[CHUNK];
        long done = 0;
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            done += n;
            if (progress != null && !progress.handler(done, total)) return false;
        }
        return true;
    }

    // ---- Kit's static calls: NetBIOS discovery, the QR code PNG and the PuTTY key ----
    // Where the native library broadcasts or sweeps the local subnet, this stand-in asks the NetBIOS name
    // service on this machine's loopback only (Samba's nmbd, as .ci/smb-discovery starts it).

    private static final String LOOPBACK = "127.0.0.1";
    private static final List<Server> netbiosCache = new ArrayList<>();
    private static CIFSContext netbios;

    /** jcifs-ng with the loopback address as the broadcast one; SMB1, which the browse list (NetServerEnum2) needs. */
    private static synchronized CIFSContext netbios() throws IOException {
        if (netbios == null) {
            Properties p = new Properties();
            p.setProperty("jcifs.netbios.baddr", LOOPBACK);
            p.setProperty("jcifs.resolveOrder", "BCAST");
            p.setProperty("jcifs.netbios.retryTimeout", "1000");
            p.setProperty("jcifs.smb.client.minVersion", "SMB1");
            p.setProperty("jcifs.smb.client.maxVersion", "SMB1");
            p.setProperty("jcifs.smb.client.ipcSigningEnforced", "false");
            netbios = new BaseContext(new PropertyConfiguration(p)).withGuestCrendentials();
        }
        return netbios;
    }

    private static Server server(String name, String ip) {
        Server s = new Server();
        s.name = name;
        s.ip = ip;
        return s;
    }

    /** The computer whose file server name (type 0x20) answers a node status query at ip; null when none does or ip is not in 127.0.0.0/8. */
    private static Server nodeStatus(String ip) {
        if (ip == null || !ip.startsWith("127.")) return null;
        try {
            for (NetbiosAddress a : netbios().getNameServiceClient().getNbtAllByAddress(ip)) {
                if (a.getNameType() == 0x20) return server(a.getName().getName(), ip);
            }
        } catch (IOException ignored) {
        }
        return null;
    }

    @Implementation
    protected static void discoverAndCacheByNetbios() {
        Server found = nodeStatus(LOOPBACK);
        if (found == null) return;
        synchronized (netbiosCache) {
            netbiosCache.removeIf(s -> s.name.equalsIgnoreCase(found.name));
            netbiosCache.add(found);
        }
    }

    @Implementation
    protected static Server[] getNetbiosCache() {
        synchronized (netbiosCache) {
            return netbiosCache.toArray(new Server[0]);
        }
    }

    @Implementation
    protected static String lookupHostnameByNetbios(String ip) {
        Server found = nodeStatus(ip);
        return found == null ? null : found.name;
    }

    /** NbtInfo of the computers answering in the range; loopback stands for the range here. */
    @Implementation
    protected static Object[] scanNativeImpl(String range) {
        Server found = nodeStatus(LOOPBACK);
        if (found == null) return new Object[0];
        NbtInfo info = new NbtInfo();
        info.computerName = found.name;
        info.ip = found.ip;
        return new Object[]{info};
    }

    /** The computers in the browse lists of the workgroups' master browsers, each with its address. */
    @Implementation
    protected static Server[] discoverByMasterBrowser() {
        List<Server> out = new ArrayList<>();
        try {
            for (SmbFile group : new SmbFile("smb://", netbios()).listFiles()) {
                for (SmbFile host : group.listFiles()) {
                    String name = strip(host.getName());
                    out.add(server(name, netbios().getNameServiceClient()
                            .getNbtByName(name, 0x20, null, InetAddress.getByName(LOOPBACK)).getHostAddress()));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out.toArray(new Server[0]);
    }

    /** A QR code of text as a PNG file at path (the callers pass the path first), through zxing. */
    @Implementation
    protected static void writeQrcodePng(String path, String text) {
        try {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 512, 512);
            BufferedImage image = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
            for (int y = 0; y < m.getHeight(); y++) {
                for (int x = 0; x < m.getWidth(); x++) image.setRGB(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
            ImageIO.write(image, "png", new File(path));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the key at keyPath (a format MINA sshd reads: OpenSSH, PEM) as a PuTTY key file, version 2, encrypted
     * with its passphrase when it has one. The passphrase is read from the file passFile, as the caller passes it.
     * RSA, ECDSA and Ed25519 keys.
     */
    @Implementation
    protected static boolean convertToPPK(String keyPath, String ppkPath, String passFile) {
        try {
            String pass = new String(Files.readAllBytes(Paths.get(passFile)), StandardCharsets.UTF_8);
            KeyPair pair;
            try (InputStream in = new FileInputStream(keyPath)) {
                pair = SecurityUtils.loadKeyPairIdentities(null, NamedResource.ofName(keyPath), in, FilePasswordProvider.of(pass))
                        .iterator().next();
            }
            ByteArrayBuffer priv = new ByteArrayBuffer();
            if (pair.getPrivate() instanceof RSAPrivateCrtKey) {
                RSAPrivateCrtKey k = (RSAPrivateCrtKey) pair.getPrivate();
                for (BigInteger i : new BigInteger[]{k.getPrivateExponent(), k.getPrimeP(), k.getPrimeQ(), k.getCrtCoefficient()}) priv.putMPInt(i);
            } else if (pair.getPrivate() instanceof ECPrivateKey) {
                priv.putMPInt(((ECPrivateKey) pair.getPrivate()).getS());
            } else if (pair.getPrivate() instanceof EdDSAPrivateKey) { // PuTTY holds the 32-byte private key as one string
                priv.putBytes(((EdDSAPrivateKey) pair.getPrivate()).getSeed());
            } else {
                return false;
            }
            ByteArrayBuffer pub = new ByteArrayBuffer();
            pub.putRawPublicKey(pair.getPublic());
            String type = KeyUtils.getKeyType(pair.getPublic());
            String enc = pass.isEmpty() ? "none" : "aes256-cbc";
            String comment = new File(keyPath).getName();
            byte[] plain = priv.getCompactData();
            if (!pass.isEmpty()) { // padded to the cipher's block with the key's hash, as PuTTY does
                int len = plain.length;
                plain = Arrays.copyOf(plain, (len + 15) / 16 * 16);
                System.arraycopy(MessageDigest.getInstance("SHA-1").digest(Arrays.copyOf(plain, len)), 0, plain, len, plain.length - len);
            }
            StringBuilder out = new StringBuilder("PuTTY-User-Key-File-2: " + type + "\nEncryption: " + enc + "\nComment: " + comment + "\n");
            ppkLines(out, "Public-Lines", pub.getCompactData());
            ppkLines(out, "Private-Lines", pass.isEmpty() ? plain : ppkCipher(Cipher.ENCRYPT_MODE, pass, plain));
            out.append("Private-MAC: ").append(ppkMac(type, enc, comment, pub.getCompactData(), plain, pass)).append('\n');
            Files.write(Paths.get(ppkPath), out.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void ppkLines(StringBuilder out, String name, byte[] blob) {
        String b64 = Base64.getEncoder().encodeToString(blob);
        out.append(name).append(": ").append((b64.length() + 63) / 64).append('\n');
        for (int i = 0; i < b64.length(); i += 64) out.append(b64, i, Math.min(b64.length(), i + 64)).append('\n');
    }

    /** The key file's MAC (hex): HMAC-SHA1 over its fields, keyed by the passphrase. */
    private static String ppkMac(String type, String enc, String comment, byte[] pub, byte[] priv, String pass)
            throws GeneralSecurityException {
        ByteArrayBuffer data = new ByteArrayBuffer();
        for (String s : new String[]{type, enc, comment}) data.putString(s);
        data.putBytes(pub);
        data.putBytes(priv);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(MessageDigest.getInstance("SHA-1")
                .digest(("putty-private-key-file-mac-key" + pass).getBytes(StandardCharsets.UTF_8)), "HmacSHA1"));
        return String.format("%040x", new BigInteger(1, mac.doFinal(data.getCompactData())));
    }

    /** aes256-cbc with PuTTY's key from the passphrase (SHA-1 of 0 and of 1 before it) and a zero IV. */
    private static byte[] ppkCipher(int mode, String pass, byte[] data) throws GeneralSecurityException {
        byte[] key = new byte[40];
        for (int i = 0; i < 2; i++) {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(new byte[]{0, 0, 0, (byte) i});
            System.arraycopy(md.digest(pass.getBytes(StandardCharsets.UTF_8)), 0, key, i * 20, 20);
        }
        Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
        c.init(mode, new SecretKeySpec(key, 0, 32, "AES"), new IvParameterSpec(new byte[16]));
        return c.doFinal(data);
    }

    /** A PuTTY key file, version 2 (as convertToPPK and PuTTYgen write it), for SFTP key logon. */
    static KeyPair readPpk(String path, String pass) throws Exception {
        Map<String, String> head = new HashMap<>();
        Map<String, byte[]> blobs = new HashMap<>();
        try (BufferedReader r = Files.newBufferedReader(Paths.get(path))) {
            for (String line; (line = r.readLine()) != null; ) {
                int colon = line.indexOf(": ");
                if (colon < 0) continue;
                String name = line.substring(0, colon);
                if (name.endsWith("-Lines")) {
                    StringBuilder b64 = new StringBuilder();
                    for (int i = Integer.parseInt(line.substring(colon + 2).trim()); i > 0; i--) b64.append(r.readLine().trim());
                    blobs.put(name, Base64.getDecoder().decode(b64.toString()));
                } else {
                    head.put(name, line.substring(colon + 2).trim());
                }
            }
        }
        String type = head.get("PuTTY-User-Key-File-2"), enc = head.get("Encryption");
        boolean plainKey = "none".equals(enc);
        byte[] pubBlob = blobs.get("Public-Lines");
        byte[] priv = plainKey ? blobs.get("Private-Lines") : ppkCipher(Cipher.DECRYPT_MODE, pass, blobs.get("Private-Lines"));
        if (!ppkMac(type, enc, head.get("Comment"), pubBlob, priv, plainKey ? "" : pass).equals(head.get("Private-MAC")))
            throw new IOException("Wrong passphrase for the key " + path);
        PublicKey pub = new ByteArrayBuffer(pubBlob).getRawPublicKey();
        Buffer b = new ByteArrayBuffer(priv);
        if (pub instanceof RSAPublicKey) {
            RSAPublicKey k = (RSAPublicKey) pub;
            BigInteger d = b.getMPInt(), p = b.getMPInt(), q = b.getMPInt(), iqmp = b.getMPInt();
            return new KeyPair(pub, KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(k.getModulus(),
                    k.getPublicExponent(), d, p, q, d.mod(p.subtract(BigInteger.ONE)), d.mod(q.subtract(BigInteger.ONE)), iqmp)));
        }
        if (pub instanceof EdDSAPublicKey)
            return new KeyPair(pub, new EdDSAPrivateKey(new EdDSAPrivateKeySpec(b.getBytes(), ((EdDSAPublicKey) pub).getParams())));
        PrivateKey key = KeyFactory.getInstance("EC").generatePrivate(new ECPrivateKeySpec(b.getMPInt(), ((ECPublicKey) pub).getParams()));
        return new KeyPair(pub, key);
    }

    /** FTP and FTPS through commons-net. */
    static class Ftp extends Conn {
        private final FTPClient ftp;

        Ftp(Config cfg) throws Exception {
            FTPClient client = open(cfg, cfg.protocol != 1);
            if (client == null) client = open(cfg, false);
            ftp = client;
            if (!ftp.login(cfg.username == null || cfg.username.isEmpty() ? "anonymous" : cfg.username,
                    cfg.password == null ? "" : cfg.password)) {
                String reply = ftp.getReplyString();
                close();
                throw new IOException("Login Denied: " + reply);
            }
            if (ftp instanceof FTPSClient) {
                ((FTPSClient) ftp).execPBSZ(0);
                ((FTPSClient) ftp).execPROT("P");
            }
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            if (cfg.usePassiveMode) ftp.enterLocalPassiveMode();
        }

        /** Null when TLS is only wanted if offered (protocol 6) and the server refuses it. */
        private static FTPClient open(Config cfg, boolean tls) throws Exception {
            FTPClient client = tls ? new FTPSClient(cfg.protocol == 3) : new FTPClient();
            if (tls) ((FTPSClient) client).setEnabledProtocols(cfg.tlsver == 13 ? new String[]{"TLSv1.3"} : new String[]{"TLSv1.2", "TLSv1.3"});
            client.setControlEncoding(cfg.serverCharset);
            client.setConnectTimeout(15000);
            try {
                client.connect(cfg.host, (int) cfg.port);
            } catch (IOException e) {
                if (tls && cfg.protocol == 6) return null;
                throw e;
            }
            if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
                client.disconnect();
                throw new IOException(client.getReplyString());
            }
            client.setSoTimeout(30000);
            return client;
        }

        private void check(boolean ok) throws IOException {
            if (!ok) throw new IOException(ftp.getReplyString());
        }

        @Override
        FileMeta[] list(String dir) throws Exception {
            String pwd = dir.isEmpty() ? ftp.printWorkingDirectory() : dir;
            FTPFile[] files = dir.isEmpty() ? ftp.listFiles() : ftp.listFiles(dir);
            check(FTPReply.isPositiveCompletion(ftp.getReplyCode()));
            List<FileMeta> out = new ArrayList<>();
            for (FTPFile f : files) {
                if (f == null) continue;
                FileMeta m = new FileMeta();
                m.name = f.getName();
                m.path = (pwd.endsWith("/") ? pwd : pwd + "/") + f.getName();
                m.pwd = pwd;
                m.rawString = f.getRawListing();
                m.isDirectory = f.isDirectory();
                m.fileSize = f.isDirectory() ? 0 : f.getSize();
                m.symLink = f.isSymbolicLink() ? f.getLink() : null;
                m.isHidden = f.getName().startsWith(".");
                m.isReadonly = f.hasPermission(FTPFile.USER_ACCESS, FTPFile.WRITE_PERMISSION) == false;
                m.modificationTime = f.getTimestamp() == null ? 0 : f.getTimestamp().getTimeInMillis();
                out.add(m);
            }
            return out.toArray(new FileMeta[0]);
        }

        @Override String home() throws Exception { return ftp.printWorkingDirectory(); }
        @Override void mkdir(String path) throws Exception { check(ftp.makeDirectory(strip(path))); }
        @Override void rm(String path) throws Exception { check(ftp.deleteFile(path)); }
        @Override void rmdir(String path) throws Exception { check(ftp.removeDirectory(strip(path))); }
        @Override void rename(String from, String to) throws Exception { check(ftp.rename(strip(from), strip(to))); }

        @Override
        void touch(String path, long seconds) throws Exception {
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            check(ftp.setModificationTime(path, f.format(new Date(seconds * 1000))));
        }

        @Override
        long size(String path) throws Exception {
            FTPFile f = ftp.mlistFile(path);
            if (f != null) return f.getSize();
            String s = ftp.getSize(path);
            if (s == null) throw new IOException(ftp.getReplyString());
            return Long.parseLong(s.trim());
        }

        @Override
        InputStream in(String path, long offset) throws Exception {
            ftp.setRestartOffset(offset);
            InputStream in = ftp.retrieveFileStream(path);
            if (in == null) throw new IOException(ftp.getReplyString());
            return in;
        }

        @Override
        OutputStream out(String path) throws Exception {
            OutputStream out = ftp.storeFileStream(path);
            if (out == null) throw new IOException(ftp.getReplyString());
            return out;
        }

        @Override void done() throws Exception { ftp.completePendingCommand(); }

        @Override
        void close() {
            try {
                if (ftp.isConnected()) { ftp.logout(); ftp.disconnect(); }
            } catch (IOException ignored) {
            }
        }
    }

    /** SFTP through Apache MINA sshd; the server's host key is accepted. */
    static class Sftp extends Conn {
        private final ClientSession session;
        private final SftpClient sftp;

        Sftp(Config cfg) throws Exception {
            synchronized (ShadowKit.class) {
                if (sshClient == null) {
                    sshClient = SshClient.setUpDefaultClient();
                    sshClient.setServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE);
                    sshClient.start();
                }
            }
            session = sshClient.connect(cfg.username, cfg.host, (int) cfg.port).verify(15, TimeUnit.SECONDS).getSession();
            try {
                boolean keyLogon = cfg.keyPath != null && !cfg.keyPath.isEmpty();
                if (keyLogon && new String(Files.readAllBytes(Paths.get(cfg.keyPath)), StandardCharsets.UTF_8)
                        .startsWith("PuTTY-User-Key-File-")) {
                    session.addPublicKeyIdentity(readPpk(cfg.keyPath, cfg.password));
                } else if (keyLogon) {
                    try (InputStream in = new FileInputStream(cfg.keyPath)) {
                        SecurityUtils.loadKeyPairIdentities(session, NamedResource.ofName(cfg.keyPath), in,
                                FilePasswordProvider.of(cfg.password)).forEach(session::addPublicKeyIdentity);
                    }
                } else {
                    session.addPasswordIdentity(cfg.password);
                }
                try {
                    session.auth().verify(15, TimeUnit.SECONDS);
                } catch (IOException e) {
                    throw new IOException("Login Denied: " + e.getMessage(), e);
                }
                sftp = SftpClientFactory.instance().createSftpClient(session);
            } catch (Exception e) {
                session.close(true);
                throw e;
            }
        }

        @Override
        FileMeta[] list(String dir) throws Exception {
            String base = dir.endsWith("/") ? dir : dir + "/";
            List<FileMeta> out = new ArrayList<>();
            for (SftpClient.DirEntry e : sftp.readDir(dir)) {
                SftpClient.Attributes a = e.getAttributes();
                FileMeta m = new FileMeta();
                m.name = e.getFilename();
                m.path = base + m.name;
                m.pwd = dir;
                m.rawString = e.getLongFilename();
                m.isDirectory = a.isDirectory();
                if (a.isSymbolicLink()) {
                    try {
                        m.symLink = sftp.readLink(m.path);
                        m.isDirectory = sftp.stat(m.path).isDirectory();
                    } catch (IOException ignored) {
                    }
                }
                m.fileSize = m.isDirectory ? 0 : a.getSize();
                m.isHidden = m.name.startsWith(".");
                m.modificationTime = a.getModifyTime() == null ? 0 : a.getModifyTime().toMillis() / 1000.0;
                out.add(m);
            }
            return out.toArray(new FileMeta[0]);
        }

        @Override String home() throws Exception { return sftp.canonicalPath("."); }
        @Override void mkdir(String path) throws Exception { sftp.mkdir(strip(path)); }
        @Override void rm(String path) throws Exception { sftp.remove(path); }
        @Override void rmdir(String path) throws Exception { sftp.rmdir(strip(path)); }
        @Override void rename(String from, String to) throws Exception { sftp.rename(strip(from), strip(to)); }

        @Override
        void touch(String path, long seconds) throws Exception {
            FileTime t = FileTime.from(seconds, TimeUnit.SECONDS);
            sftp.setStat(path, new SftpClient.Attributes().modifyTime(t).accessTime(t));
        }

        @Override long size(String path) throws Exception { return sftp.stat(path).getSize(); }

        @Override
        InputStream in(String path, long offset) throws Exception {
            SftpClient.CloseableHandle handle = sftp.open(path, SftpClient.OpenMode.Read);
            return new InputStream() {
                long pos = offset;

                @Override public int read() throws IOException {
                    byte[] b = new byte[1];
                    return read(b, 0, 1) == 1 ? b[0] & 0xFF : -1;
                }

                @Override public int read(byte[] b, int off, int len) throws IOException {
                    int n = sftp.read(handle, pos, b, off, len);
                    if (n > 0) pos += n;
                    return n;
                }

                @Override public void close() throws IOException { handle.close(); }
            };
        }

        @Override OutputStream out(String path) throws Exception { return sftp.write(path); }

        @Override
        void close() {
            try {
                sftp.close();
            } catch (IOException ignored) {
            }
            session.close(true);
        }
    }

    /** SMB2/3 through jcifs-ng. Errors read "[0xNTSTATUS] text", as SmbFileProvider parses them. */
    static class Smb extends Conn {
        private final CIFSContext ctx;
        private final String host;

        Smb(Config cfg) throws Exception {
            Properties p = new Properties();
            // a NetBIOS name (discovery saves the server under it) is answered by the name service on loopback before DNS
            p.setProperty("jcifs.resolveOrder", cfg.allowNetworkScan ? "BCAST,DNS" : "DNS");
            p.setProperty("jcifs.netbios.baddr", LOOPBACK);
            p.setProperty("jcifs.smb.client.minVersion", "SMB202");
            p.setProperty("jcifs.smb.client.maxVersion", "SMB311");
            boolean guest = cfg.username == null || cfg.username.isEmpty()   // or "guest" with no password, as "Add as guest" saves it
                    || cfg.username.equalsIgnoreCase("guest") && (cfg.password == null || cfg.password.isEmpty());
            p.setProperty("jcifs.smb.client.ipcSigningEnforced", String.valueOf(!guest)); // a guest session can't sign
            CIFSContext base = new BaseContext(new PropertyConfiguration(p));
            ctx = guest ? base.withGuestCrendentials()
                    : base.withCredentials(new NtlmPasswordAuthenticator(cfg.domain, cfg.username, cfg.password));
            host = cfg.host.contains(":") || cfg.port <= 0 || cfg.port == 445 ? cfg.host : cfg.host + ":" + cfg.port;
        }

        private SmbFile file(String path, boolean dir) throws IOException {
            String p = path.startsWith("/") ? path : "/" + path;
            if (dir && !p.endsWith("/")) p += "/";
            if (!dir) p = strip(p);
            return new SmbFile("smb://" + host + p, ctx);
        }

        private static Exception status(Exception e) {
            if (e instanceof SmbException && ((SmbException) e).getNtStatus() != 0)
                return new IOException(String.format("[0x%08X] %s", ((SmbException) e).getNtStatus(), e.getMessage()), e);
            return e;
        }

        interface SmbOp<T> { T run() throws Exception; }

        private static <T> T smb(SmbOp<T> op) throws Exception {
            try {
                return op.run();
            } catch (Exception e) {
                throw status(e);
            }
        }

        @Override
        FileMeta[] list(String dir) throws Exception {
            return smb(() -> {
                String base = dir.endsWith("/") ? dir : dir + "/";
                List<FileMeta> out = new ArrayList<>();
                if (base.equals("/")) {
                    for (FileEntry e : shares()) {
                        FileMeta m = meta(base, e.getName(), true);
                        int type = e.getType();
                        m.type = type == SmbFile.TYPE_PRINTER ? 1 : type == SmbFile.TYPE_COMM ? 2 : type == SmbFile.TYPE_NAMED_PIPE ? 3 : 0;
                        m.isHidden = m.name.endsWith("$");
                        out.add(m);
                    }
                } else {
                    for (SmbFile f : file(dir, true).listFiles()) {
                        int attrs = f.getAttributes();
                        FileMeta m = meta(base, f.getName(), (attrs & SmbConstants.ATTR_DIRECTORY) != 0);
                        m.fileSize = m.isDirectory ? 0 : f.length();
                        m.isHidden = (attrs & SmbConstants.ATTR_HIDDEN) != 0;
                        m.isReadonly = (attrs & SmbConstants.ATTR_READONLY) != 0;
                        m.modificationTime = f.lastModified() / 1000.0;
                        m.creationTime = f.createTime() / 1000.0;
                        out.add(m);
                    }
                }
                return out.toArray(new FileMeta[0]);
            });
        }

        private static FileMeta meta(String base, String name, boolean dir) {
            FileMeta m = new FileMeta();
            m.name = strip(name);
            m.path = base + m.name;
            m.isDirectory = dir;
            return m;
        }

        /** The server's shares, asked over the srvsvc pipe on the configured port. */
        private FileEntry[] shares() throws Exception {
            try (DcerpcHandle h = DcerpcHandle.getHandle("ncacn_np:" + host + "[\\PIPE\\srvsvc]", ctx)) {
                MsrpcShareEnum rpc = new MsrpcShareEnum(h.getServerWithDfs());
                h.sendrecv(rpc);
                if (rpc.retval != 0) throw new SmbException(rpc.retval, true);
                return rpc.getEntries();
            }
        }

        @Override String home() { return "/"; }
        @Override void mkdir(String path) throws Exception { smb(() -> { file(path, true).mkdir(); return null; }); }
        @Override void rm(String path) throws Exception { smb(() -> { file(path, false).delete(); return null; }); }
        @Override void rmdir(String path) throws Exception { smb(() -> { file(path, true).delete(); return null; }); }

        @Override
        void rename(String from, String to) throws Exception {
            boolean dir = from.endsWith("/");
            smb(() -> { file(from, dir).renameTo(file(to, dir)); return null; });
        }

        @Override void touch(String path, long seconds) throws Exception { smb(() -> { file(path, false).setLastModified(seconds * 1000); return null; }); }
        @Override long size(String path) throws Exception { return smb(() -> file(path, false).length()); }

        @Override
        InputStream in(String path, long offset) throws Exception {
            return smb(() -> {
                InputStream in = file(path, false).openInputStream();
                if (offset > 0) in.skip(offset);
                return in;
            });
        }

        @Override OutputStream out(String path) throws Exception { return smb(() -> file(path, false).openOutputStream()); }

        @Override
        void close() {
            try {
                ctx.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * NFSv3 through nfs-client, as root (AUTH_SYS uid 0); the host's portmapper (port 111) names the mount and
     * NFS ports. The export Config.rootPath ("/" when empty) is mounted; paths start with it.
     */
    static class Nfs extends Conn {
        private final Nfs3 nfs;
        private final String export;

        Nfs(Config cfg) throws Exception {
            export = cfg.rootPath == null || cfg.rootPath.isEmpty() ? "/" : strip(cfg.rootPath);
            nfs = new Nfs3(cfg.host, export, new CredentialUnix(), 3);
        }

        /** The file at a full path, by its path inside the export. */
        private Nfs3File file(String path) throws IOException {
            String base = export.endsWith("/") ? export : export + "/";
            String p = strip(path);
            if ((p + "/").startsWith(base)) p = p.substring(base.length() - 1);
            return nfs.newFile(p.isEmpty() ? "/" : p);
        }

        @Override
        FileMeta[] list(String dir) throws Exception {
            String base = dir.endsWith("/") ? dir : dir + "/";
            List<FileMeta> out = new ArrayList<>();
            for (Nfs3File f : file(dir).listFiles()) {
                NfsGetAttributes a = f.getAttributes();
                FileMeta m = new FileMeta();
                m.name = f.getName();
                m.path = base + m.name;
                m.pwd = dir;
                m.isDirectory = a.getType() == NfsType.NFS_DIR;
                m.fileSize = m.isDirectory ? 0 : a.getSize();
                m.isHidden = m.name.startsWith(".");
                m.modificationTime = a.getMtime().getTimeInMillis() / 1000.0;
                out.add(m);
            }
            return out.toArray(new FileMeta[0]);
        }

        @Override String home() { return export; }
        @Override void mkdir(String path) throws Exception { file(path).mkdir(); }
        @Override void rm(String path) throws Exception { file(path).delete(); }
        @Override void rmdir(String path) throws Exception { file(path).delete(); }

        @Override
        void rename(String from, String to) throws Exception {
            if (!file(from).renameTo(file(to))) throw new IOException("Rename failed: " + from);
        }

        @Override void touch(String path, long seconds) throws Exception { file(path).setLastModified(seconds * 1000); }
        @Override long size(String path) throws Exception { return file(path).lengthEx(); }
        @Override InputStream in(String path, long offset) throws Exception { return new NfsFileInputStream(file(path), offset, CHUNK); }

        /** Writes from the start; an existing file is cut to nothing first. */
        @Override
        OutputStream out(String path) throws Exception {
            Nfs3File f = file(path);
            if (f.exists()) {
                NfsSetAttributes empty = new NfsSetAttributes();
                empty.setSize(0L);
                f.setAttributes(empty);
            }
            return new NfsFileOutputStream(f);
        }

        @Override void close() {}
    }
}
