/*
 * Maps "/bucket/key" paths onto an S3-compatible object store through the AWS SDK client, so
 * browsing, transfer, rename, move, delete and search work over buckets and keys. Every operation
 * first calls createClient, which builds one client lazily and keeps it. That client points at a
 * stored resolved endpoint, a region-specific endpoint found by a bucket-location lookup, or the
 * configured host. Listing uses "/" as a delimiter, so common prefixes become folders and empty
 * objects whose keys end in "/" act as folder markers. When a root listing fails or comes back
 * empty, resolveBucketFromHost treats the first host label as a bucket, retries the listing and
 * saves what worked. Rename and move are a copy followed by a delete; uploads are multipart and
 * downloads stream to a local file, both reporting progress and honouring cancellation.
 */
package app.drive;

import android.content.Context;
import android.graphics.Bitmap;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.DeleteObjectsRequest.KeyVersion;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;
import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import app.client.FileClient.ListCallback;
import app.client.ProgressListener2;
import app.client.Result2;
import app.prefs.BackgroundTasks;
import app.storage.ServerRepository;
import app.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static app.common.StorageProtocol.ProtocolTypeS3;

/**
 * Connection state lives in the instance fields and is reused across calls. Once createClient has
 * set client, later calls return it unchanged, except when resolveBucketFromHost swaps it.
 */
public class S3FileSystem extends StorageProvider {
    /**
     * Filled in by createClient from the server's stored key pair. It must be set before connectTo
     * or fetchBucketRegion runs, because both build clients from it.
     */
    private AWSCredentials credentials;
    /**
     * The shared client returned by createClient. It stays null until the server settings are
     * complete and an endpoint has been set.
     */
    private AmazonS3Client client = null;
    /**
     * Holds the body stream of the download in progress so the read loop can abort it on
     * cancellation; the finally block in download closes it and resets it to null.
     */
    private S3ObjectInputStream inputStream = null;
    /**
     * Static, so bucket regions looked up by one instance are reused by every instance in the
     * process. Keys are the server id and bucket name joined by "_", which keeps equal bucket
     * names on different servers apart.
     */
    private static Map<String, String> regionCache = new HashMap<>();
    /**
     * The metadata given to setRoot. search2 takes the bucket, region and client from it when
     * asked to search "/".
     */
    private Metadata searchRoot;
    /**
     * Guards the host-to-bucket fallback. While it is true, listFiles rethrows listing errors and
     * does not call resolveBucketFromHost again.
     */
    private boolean inFallback;

    /**
     * Only stores the server settings and context; no client is built until the first operation
     * calls createClient.
     */
    public S3FileSystem(Context context, ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
        this.context = context;
    }

    private void connectTo(String hostLink) throws MalformedURLException {
        this.client = new AmazonS3Client(this.credentials);

        URL url = new URL(hostLink);
        String ll = new URL(url.getProtocol(), url.getHost(), url.getPort(), "").toExternalForm();
        this.client.setEndpoint(ll);
    }

    /**
     * Sends a 0-of-total update so the listener can show the full size before the first part is
     * sent; a null listener is ignored.
     */
    private static void reportStart(ProgressListener2 outerListener, long total) {
        if (outerListener != null) {
            outerListener.onProgressUpdate(0, total);
        }
    }

    /**
     * Does not check for null; upload calls it only inside a branch that has already checked the
     * listener.
     */
    private static void reportProgress(ProgressListener2 outerListener, long part, long total) {
        outerListener.onProgressUpdate(part, total);
    }

    private Result2<List<Metadata>> resolveBucketFromHost(Metadata metadata)  {
        // While this flag is set, listFiles() rethrows listing errors and does not call back into this
        // method, so the fallback runs only once. The finally block clears it on every exit.
        this.inFallback = true;
        Result2 r2 = new Result2();
        // Saved so every failure path can put the original client back and later calls keep using
        // the configured endpoint.
        AmazonS3Client previousClient = this.client;
        try {
            String s3host = serverInfo.get2("HOST");
            URL url = new URL(s3host);
            String bucketName = "";
            String  newHostLink = "";
            // Splits the host at its first dot. If the host ends at that dot, bucketName and
            // newHostLink stay empty, and connectTo("") then throws and is caught below.
            int firstDot = url.getHost().indexOf(".");
            if (firstDot + 1 < url.getHost().length()) {
                bucketName = url.getHost().substring(0, firstDot);
                String endpointHost = url.getHost().substring(firstDot + 1);
                newHostLink = new URL(url.getProtocol(), endpointHost, url.getPort(), "").toExternalForm();
            }

            // Works on a clone so the caller's metadata changes only when the fallback succeeds.
            Metadata newMeta = metadata.clone();
            String newPath = Utils.joinPath("/" + bucketName + "/", url.getPath());
            newMeta.setRawPath(newPath);

            newMeta.setName(Utils.getFileName(newPath));

            this.connectTo(newHostLink);

            // Runs with inFallback set. A listing error is therefore rethrown inside listFiles and
            // comes back as a failed Result2 here, not as another fallback attempt.
            r2 = listFiles(newMeta);
            // An empty listing counts as failure, because an empty result cannot tell a wrong
            // guess from an empty folder.
            if (r2.success && r2.data != null && ((List)r2.data).size() > 0) {
                this.serverInfo.put("S3_HOST_LINK", newHostLink);
                this.serverInfo.put("S3_BUCKET_NAME", bucketName);
                // Saves the resolved link and bucket with the server, so later createClient calls
                // take the S3_HOST_LINK branch and getRoot builds paths under the bucket.
                new ServerRepository(context).updateServer(this.serverInfo);

                // Rewrites the caller's metadata in place so the path it shows matches the entries
                // just listed.
                metadata.setRawPath(newMeta.getPath());
                metadata.setName(newMeta.getName());
            } else {
                this.client = previousClient;
            }

            return r2;
        } catch (Exception e) {
            // Any failure, such as an unparsable host, restores the old client and returns a
            // successful but empty list.
            this.client = previousClient;
            return new Result2( new ArrayList<Metadata>() );
        }
        finally {
            this.inFallback = false;
        }
    }

    /**
     * Copies one object inside the store with a CopyObjectRequest, so no data passes through the
     * device. The client is chosen from the source metadata, and the source and target buckets may
     * differ. Any exception gives false.
     */
    protected boolean copyFile(Metadata oldMeta, Metadata newMeta) {
        if (isCancelled()) {
            return false;
        }

        boolean success = true;
        AmazonS3Client client = null;
        Map<String, String> objects = null;
        try {
            client = createClient(oldMeta);
            if (client == null) {
                return false;
            }

            objects = parseBucketAndKey(oldMeta);
            String sourceBucket = objects.get("bucket");
            String sourceKey = objects.get("key");

            objects = parseBucketAndKey(newMeta);
            String dstBucket = objects.get("bucket");
            String dstKey = objects.get("key");

            CopyObjectRequest request =
                    new CopyObjectRequest(sourceBucket, sourceKey, dstBucket, dstKey);
            client.copyObject(request);
        } catch (Exception e) {
            success = false;
        }
        return success;
    }

    /**
     * Copies a folder by copying its marker object and then recursing through the listing one
     * level at a time. It stops and returns false at the first child that fails. The target
     * metadata's path must end in "/", because child paths are made by appending the name to it.
     */
    protected boolean copyDirectory(Metadata fromMetadata, Metadata toMetadata) {
        // Missing metadata or empty paths count as nothing to copy and report success.
        if (fromMetadata == null || toMetadata == null || Utils.isNullOrEmpty(fromMetadata.getPath())
                || Utils.isNullOrEmpty(toMetadata.getPath())) {
            return true;
        }
        if (isCancelled()) {
            return false;
        }

        boolean success = true;
        AmazonS3Client client = null;
        Map<String, String> objects = null;
        try {
            client = createClient(fromMetadata);
            if (client == null) {
                return false;
            }

            objects = parseBucketAndKey(fromMetadata);
            String sourceBucket = objects.get("bucket");
            String sourceKey = objects.get("key");

            objects = parseBucketAndKey(toMetadata);
            String dstBucket = objects.get("bucket");
            String dstKey = objects.get("key");

            CopyObjectRequest folderRequest =
                    new CopyObjectRequest(sourceBucket, sourceKey, dstBucket, dstKey);
            // The folder may exist only as a key prefix with no marker object, so a failed marker
            // copy is ignored and the children are still copied.
            try {
                client.copyObject(folderRequest);
            } catch (Exception e) {

            }

            // listFiles uses the "/" delimiter, so this returns only direct children; the
            // recursion below reaches deeper levels.
            Result2<List<Metadata>> r2 = listFiles(fromMetadata);
            List<Metadata> metadataList = r2.data;
            Iterator<Metadata> iterator = metadataList.iterator();
            while (iterator != null && iterator.hasNext()) {
                if (isCancelled()) {
                    return true;
                }

                Metadata metadata = iterator.next();
                if (metadata == null) {
                    continue;
                }

                String fileName = metadata.getName();
                if (Utils.isNullOrEmpty(fileName) || fileName.equals(".") || fileName.equals("..")) {
                    continue;
                }

                if (metadata.isFolder()) {
                    Metadata newMeta = toMetadata.clone();
                    newMeta.setFolder(true);
                    newMeta.setName(metadata.getName());
                    // For a target "/dst/a/" and child folder "b", the new path is "/dst/a/b/".
                    // The trailing "/" keeps the next level's appends valid.
                    String newPath = toMetadata.getPath() + metadata.getName() + "/";
                    newMeta.setRawPath(newPath);

                    success = copyDirectory(metadata, newMeta);
                    if (!success) {
                        return success;
                    }
                } else {
                    Metadata newMeta = toMetadata.clone();
                    newMeta.setFolder(false);
                    newMeta.setName(metadata.getName());
                    // Files get no trailing "/", so "/dst/a/" plus "x.txt" becomes "/dst/a/x.txt".
                    String newPath = toMetadata.getPath() + metadata.getName();
                    newMeta.setRawPath(newPath);

                    success = copyFile(metadata, newMeta);
                    if (!success) {
                        return success;
                    }

                }
            }
        } catch (Exception e) {
            success = false;
            Utils.logThrowable(e);
        }
        return success;
    }

    /**
     * Multi-object delete requests of at most 1000 keys each are sent. The bucket is taken from the first item, so every
     * item must be in that bucket. An empty list succeeds without a request.
     */
    protected boolean deleteObjects(List<Metadata> metadataList) {
        if (metadataList.size() <= 0) {
            return true;
        }

        boolean success = true;
        try {
            if (isCancelled()) {
                return false;
            }

            // The client and bucket come from the first item only. Later items contribute just
            // their keys.
            AmazonS3Client client = createClient(metadataList.get(0));
            if (client == null) {
                return false;
            }
            Map<String, String> objects = parseBucketAndKey(metadataList.get(0));
            String bucketName = objects.get("bucket");
            DeleteObjectsRequest multiObjectDeleteRequest = new DeleteObjectsRequest(bucketName);
            List<KeyVersion> keys = new ArrayList<KeyVersion>();

            for(int i = 0; i < metadataList.size(); i++){
                Metadata metadata = metadataList.get(i);
                objects = parseBucketAndKey(metadataList.get(i));
                String key = objects.get("key");
                keys.add(new KeyVersion(key));
                // Sends a request when the batch reaches 1000 keys or the last item has been
                // added. For 2500 items this sends 1000, 1000 and then 500 keys. The request
                // object is reused with a new key list each time.
                if (keys.size() == 1000 || i == metadataList.size() - 1) {
                    multiObjectDeleteRequest.setKeys(keys);
                    if (isCancelled()) {
                        return false;
                    }
                    client.deleteObjects(multiObjectDeleteRequest);
                    // A fresh list is needed because the request holds the previous one.
                    keys = new ArrayList<KeyVersion>();
                }
            }
        } catch (Exception e) {
            success = false;
            Utils.logThrowable(e);
        }
        return success;
    }

    /**
     * Deletes a folder depth first: subfolders are deleted by recursion, then the direct files in
     * one batched deleteObjects call, then the folder's own marker object. Returns false if any
     * step fails or throws.
     */
    protected boolean deleteDirectory(Metadata metadata) {
        boolean success = false;
        try {
            if (isCancelled()) {
                return false;
            }

            // One level only, because of the "/" delimiter; deeper levels are reached through the
            // recursion below.
            Result2<List<Metadata>> r2 = listFiles(metadata);
            List<Metadata> metadataList = r2.data;
            List<Metadata> objectList = new ArrayList<Metadata>();
            for (Metadata metadata1 : metadataList) {
                if (metadata1 == null) {
                    continue;
                }

                String fileName = metadata1.getName();
                if (Utils.isNullOrEmpty(fileName) || fileName.equals(".") || fileName.equals("..")) {
                    continue;
                }

                if (isCancelled()) {
                    break;
                }

                // A failed subfolder stops the whole delete before any file at this level is
                // removed.
                if (metadata1.isFolder()) {
                    if (!deleteDirectory(metadata1)) {
                        return false;
                    }
                } else {
                    objectList.add(metadata1);
                }
            }
            if (!deleteObjects(objectList)) {
                return false;
            }

            AmazonS3Client client = createClient(metadata);
            if (client == null) {
                return false;
            }
            Map<String, String> objects = parseBucketAndKey(metadata);
            String bucketName = objects.get("bucket");
            String key = objects.get("key");
            // The marker is deleted last, so a partial failure leaves the folder visible with
            // whatever remains in it.
            DeleteObjectRequest deleteRequest = new DeleteObjectRequest(bucketName, key);
            client.deleteObject(deleteRequest);

            success = true;
        } catch (Exception e) {
            Utils.logThrowable(e);
        }
        return success;
    }

    /**
     * Takes the label just before a known provider suffix as the region. For
     * "s3.eu-west-1.amazonaws.com", the regex search skips "s3" and returns "eu-west-1". A
     * trailing "/" is removed first so the suffix test still matches. An empty host gives "".
     */
    protected String regionFromHost(String host) {
        if (Utils.isNullOrEmpty(host)) {
            return "";
        }

        if (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }

        if (host.endsWith(".amazonaws.com")) {
            return extractFirstGroup(host,"([a-zA-Z0-9-]+)\\.amazonaws\\.com");
        } else if (host.endsWith(".linodeobjects.com")) {
            return extractFirstGroup(host,"([a-zA-Z0-9-]+)\\.linodeobjects\\.com");
        } else if (host.endsWith(".oss.aliyuncs.com")) {
            return extractFirstGroup(host,"([a-zA-Z0-9-]+)\\.oss\\.aliyuncs\\.com");
        } else if (host.endsWith(".scw.cloud")) {
            return extractFirstGroup(host,"([a-zA-Z0-9-]+)\\.scw\\.cloud");
        } else if (host.endsWith(".myqcloud.com")) {
            // tencent cos
            // cos.ap-beijing.myqcloud.com and ap-beijing is the region
            return extractFirstGroup(host,"([a-zA-Z0-9-]+)\\.myqcloud\\.com");
        }

        // Hosts with no listed suffix fall back to "us-east-1".
        return "us-east-1";
    }

    /**
     * Matching is case-insensitive and uses find, so the pattern may match anywhere in the input.
     * Returns group 1 of the first match, or "" when nothing matches.
     */
    protected String extractFirstGroup(String input, String patternString) {
        Pattern pattern = Pattern.compile(patternString, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(input);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }

    /**
     * Looks up the bucket's location from the store, using the cache first. Empty results and
     * errors return null and are not cached, so the next call tries again.
     */
    protected String fetchBucketRegion(String bucket) {
        String key = serverInfo.getId() + "_" + bucket;
        if (regionCache.containsKey(key)) {
            return regionCache.get(key);
        }

        String bucketRegion = null;
        Utils.logDebug("Retrieve bucket region from amazon:" + bucket);
        try {
            // A separate client on the default endpoint, so the lookup does not depend on the
            // endpoint of the shared client.
            AmazonS3Client s3Client = new AmazonS3Client(credentials, new ClientConfiguration());
            bucketRegion = s3Client.getBucketLocation(bucket);
            if (Utils.isNullOrEmpty(bucketRegion)) {
                return null;
            }
            // The legacy location value "US" is returned for the original region and is turned
            // into its region name.
            if ("US".equals(bucketRegion)) {
                bucketRegion = "us-east-1";
            }
            regionCache.put(key, bucketRegion);
        } catch (Exception e) {
            bucketRegion = null;
            Utils.logThrowable(e);
        }
        return bucketRegion;
    }

    /**
     * Returns the cached client, or builds it from the server's HOST and key pair. Settings saved
     * by the host fallback take priority. Otherwise the default Amazon endpoint is narrowed to a
     * region-specific one by bucket lookup, and any other host is used as configured. Errors are
     * logged, and whatever client exists is returned, so callers must handle null.
     */
    protected AmazonS3Client createClient(Metadata metadata) {
        if (this.client != null) {
            return this.client;
        }

        try {
            String endpoint = serverInfo.getExtras().get("HOST");
            final String accessKeyId = serverInfo.getExtras().get("SMB_USER_NAME_KEY");
            final String secretKey = serverInfo.getExtras().get("SMB_PASSWORD_KEY");
            // Cancellation or any missing setting returns null without building a client; every
            // caller treats null as failure.
            if (cancelled || Utils.isNullOrEmpty(endpoint) || Utils.isNullOrEmpty(accessKeyId) || Utils.isNullOrEmpty(secretKey)) {
                return null;
            }

            // The credentials must exist before connectTo or fetchBucketRegion, because both build
            // clients from this field.
            credentials = new AWSCredentials() {
                @Override
                public String getAWSAccessKeyId() {
                    return accessKeyId;
                }

                @Override
                public String getAWSSecretKey() {
                    return secretKey;
                }
            };

            URI uri = new URI(endpoint);
            String tempHostLink = serverInfo.get2("S3_HOST_LINK");

            // A stored link comes from a successful resolveBucketFromHost call and skips region
            // detection entirely.
            if (Utils.isNotEmpty(tempHostLink)) {
                // URL resolved before
                this.connectTo(tempHostLink);
                return this.client;
            } else {
                String region = "";
                // Only this exact endpoint string gets region detection; other spellings of the
                // same host are used as configured.
                if (endpoint.equals("https://s3.amazonaws.com")) {
                    // amazon s3, try to get real endpoint
                    if (!Utils.isNullOrEmpty(metadata.getPath()) && !metadata.getPath().equals("/"))
                    {
                        if (Utils.isNullOrEmpty(metadata.getAltId())) {
                            // retrieve bucket region
                            String bucketName = metadata.getPath().split("/")[1];
                            region = fetchBucketRegion(bucketName);
                            if (Utils.isNullOrEmpty(region)) {
                                region = "us-east-1";
                            } else {
                                // Stores the region on the metadata. toMetadataList copies the
                                // same altId onto listed children, so later paths skip the lookup.
                                metadata.setAltId(region);
                            }
                        } else {
                            region = metadata.getAltId();
                        }
                        endpoint = "https://s3." + region + ".amazonaws.com";
                    }
                } else {
                    region = regionFromHost(uri.getHost());
                    if (Utils.isNullOrEmpty(region)) {
                    }
                }

                // endpoint here is either the region-specific URL or the configured HOST
                // unchanged.
                this.connectTo(endpoint);
            }
        } catch (Exception e) {
            Utils.logThrowable(e);
        }

        return this.client;
    }

    /**
     * Sends the entries whose names contain the query, ignoring case, in one callback call. Paths
     * already in passedObjectsPaths are skipped. Nothing is sent when no entry matches, and either
     * cancellation stops the scan without sending anything.
     */
    protected void filterMatches(String query, List<Metadata> metadataList, Set<String> passedObjectsPaths, ListCallback listCallback) {
        List<Metadata> matchesList = new ArrayList<>();
        query = query.toLowerCase();
        Iterator<Metadata> iterator = metadataList.iterator();
        while (iterator != null && iterator.hasNext()) {
            if (isCancelled()) {
                return;
            }
            if (listCallback.isCancelled()) {
                return;
            }

            Metadata metadata = iterator.next();
            if (passedObjectsPaths.contains(metadata.getPath())) {
                continue;
            }

            String fileName = metadata.getName().toLowerCase();
            if (fileName.contains(query)) {
                matchesList.add(metadata);
            }
        }

        if (matchesList.size() > 0 && listCallback != null)
        {
            listCallback.onResult(matchesList);
        }
    }

    /**
     * Must be called before search2 is asked to search "/", because that path takes its bucket and
     * region from this metadata.
     */
    public void setRoot(Metadata searchRoot) {
        this.searchRoot = searchRoot;
    }

    /**
     * Splits "/bucket/key" into a map that always holds both "bucket" and "key".
     * "/photos/2020/a.jpg" gives photos and "2020/a.jpg". "/photos/" gives photos and "". Root,
     * empty paths and paths not starting with "/" give two empty strings.
     */
    protected Map<String, String> parseBucketAndKey(Metadata metadata) {
        Map<String, String> result = new HashMap<>();
        result.put("bucket", "");
        result.put("key", "");
        if (Utils.isNullOrEmpty(metadata.getPath())
                || !metadata.getPath().startsWith("/")
                || metadata.getPath().equals("/")) {
            return result;
        }

        String path = metadata.getPath().substring(1);
        int pos = path.indexOf("/");
        // Requires a "/" after the bucket name, so "/photos" with no trailing slash leaves both
        // values empty.
        if (pos > 0) {
            result.put("bucket", path.substring(0, pos));
            if (pos + 1 < path.length()) {
                result.put("key", path.substring(pos + 1));
            }
        }
        return result;
    }

    /**
     * Converts one listing page into metadata. Common prefixes become folders and object summaries
     * become files. Both carry the region as altId and the server id.
     */
    protected List<Metadata> toMetadataList(ListObjectsV2Result result, String bucketName, Metadata parentMetadata, String region) {
        List<Metadata> metadatas = new ArrayList<>();
        // With a "/" delimiter these are the direct subfolders. Without one, as in search2, this
        // list is empty.
        List<String> folders = result.getCommonPrefixes();
        for (String folder : folders) {
            if (Utils.isNullOrEmpty(folder)) {
                continue;
            }

            Metadata metadata = new Metadata();
            metadata.setProtocolType(ProtocolTypeS3);
            metadata.setServerId(serverInfo.getId());
            if (folder.endsWith("/")) {
                metadata.setFolder(true);
            }
            metadata.setRawPath("/" + bucketName + "/" + folder);
            metadata.setName(Utils.getFileName(folder));

            // A recursive search from "/" has no parent to pass, so a folder parent is built from
            // the entry's own parent path.
            if (parentMetadata == null) {
                Metadata parent = new Metadata();
                parent.setFolder(true);
                parent.setProtocolType(ProtocolTypeS3);
                parent.setServerId(serverInfo.getId());

                String folderParent = Utils.getParentPath(metadata.getPath());
                parent.setRawPath(folderParent + "/");
                parent.setName(Utils.getFileName(folderParent));

                metadata.setParent(parent);
            } else {
                metadata.setParent(parentMetadata);
            }
            metadata.setAltId(region);
            metadatas.add(metadata);
        }

        List<S3ObjectSummary> files = result.getObjectSummaries();
        for (S3ObjectSummary file : files) {
            String key = file.getKey();
            if (Utils.isNullOrEmpty(key)) {
                continue;
            }
            // Keys ending in "/" are folder markers, including the listed folder's own marker,
            // which would otherwise show up as a nameless file.
            if (key.endsWith("/")) {
                continue;
            }
            Metadata metadata = new Metadata();
            metadata.setProtocolType(ProtocolTypeS3);
            metadata.setServerId(serverInfo.getId());
            metadata.setFolder(false);
            metadata.setFileSize(file.getSize());
            metadata.setRawPath("/" + bucketName + "/" + key);
            metadata.setName(Utils.getFileName(key));
            // Stores the last-modified time in epoch milliseconds; download later applies it to
            // the local copy.
            metadata.setModifiedTime(file.getLastModified().getTime());


            if (parentMetadata == null) {
                Metadata parent = new Metadata();
                parent.setFolder(true);
                parent.setProtocolType(ProtocolTypeS3);
                parent.setServerId(serverInfo.getId());

                String folderParent = Utils.getParentPath(metadata.getPath());
                parent.setRawPath(folderParent + "/");
                parent.setName(Utils.getFileName(folderParent));

                metadata.setParent(parent);
            } else {
                metadata.setParent(parentMetadata);
            }
            metadata.setAltId(region);
            metadatas.add(metadata);
        }
        return metadatas;
    }

    @Override
    public Result2<Void>  rename(Metadata metadata, String newName) {
        Result2<Void> result = new Result2<>(true);
        try {
            if (isCancelled()) {
                return new Result2<>(false);
            }

            Metadata toMetadata = metadata.clone();
            toMetadata.setFolder(metadata.isFolder());
            toMetadata.setName(newName);
            String parentPath = Utils.getParentPath(metadata.getPath());
            // Folders keep a trailing "/" so that copyDirectory's child paths and the marker key
            // stay valid.
            if (metadata.isFolder()) {
                toMetadata.setRawPath(Utils.joinPath(parentPath, newName) + "/");
            } else {
                toMetadata.setRawPath(Utils.joinPath(parentPath, newName));
            }

            if (metadata.isFolder()) {
                if (!copyDirectory(metadata, toMetadata)) {
                    return new Result2<>(false);
                }
                if (!deleteDirectory(metadata)) {
                    return new Result2<>(false);
                }
            } else {
                if (!copyFile(metadata, toMetadata)) {
                    return new Result2<>(false);
                }
                List<Metadata> metadataList = new ArrayList<>();
                metadataList.add(metadata);
                if (!deleteObjects(metadataList)) {
                    return new Result2<>(false);
                }
            }
        } catch (Exception e) {
            Utils.logThrowable(e);
            result = new Result2<>(false, e);
        }
        return result;
    }

    @Override
    public Result2<Void> move(List<Metadata> metadataList, Metadata toMetadata) {
        Result2<Void> result = new Result2<>(true);
        try {
            if (isCancelled()) {
                return new Result2<>(false);
            }

            for (int i = 0; i < metadataList.size(); i++) {
                Metadata fromMetadata = metadataList.get(i);

                // Starting from a clone of the target copies its server and region fields; the
                // path is then set to the target path joined with the item's name.
                Metadata metadata = toMetadata.clone();
                metadata.setFolder(fromMetadata.isFolder());
                metadata.setName(fromMetadata.getName());
                if (fromMetadata.isFolder()) {
                    metadata.setRawPath(Utils.joinPath(toMetadata.getPath(), fromMetadata.getName()) + "/");
                } else {
                    metadata.setRawPath(Utils.joinPath(toMetadata.getPath(), fromMetadata.getName()));
                }

                if (fromMetadata.isFolder()) {
                    if (!copyDirectory(fromMetadata, metadata)) {
                        return new Result2<>(false);
                    }
                    if (!deleteDirectory(fromMetadata)) {
                        return new Result2<>(false);
                    }
                } else {
                    if (!copyFile(fromMetadata, metadata)) {
                        return new Result2<>(false);
                    }
                    List<Metadata> temp = new ArrayList<>();
                    temp.add(fromMetadata);
                    if (!deleteObjects(temp)) {
                        return new Result2<>(false);
                    }
                }
            }
        } catch (Exception e) {
            Utils.logThrowable(e);
            result = new Result2<>(false, e);
        }
        return result;
    }

    /**
     * This lists recursively with no delimiter, so S3 returns every key under the prefix as an
     * object summary and folder markers are dropped. Only files can match. Matches go to the
     * callback page by page. At "/" the bucket comes from searchRoot, so setRoot must be called before
     * a root search.
     */
    @Override
    public Result2<Void> search2(Metadata metadata, String query, Set<String> passedObjectsPaths, ListCallback listCallback) {
        if (isCancelled() || Utils.isNullOrEmpty(query) || listCallback == null) {
            return new Result2<>(false);
        }

        try {
            AmazonS3Client client = null;
            String bucketName = "";
            String prefix = "";
            String region = "";
            Metadata parentMetadata = null;
            // At "/" there is no bucket in the path, so the bucket comes from searchRoot and the
            // prefix stays empty, which searches the whole bucket.
            if (metadata.getPath().equals("/"))
            {
                Map<String, String> objects = parseBucketAndKey(searchRoot);
                bucketName = objects.get("bucket");

                region = searchRoot.getAltId();
                parentMetadata = null;
                client = createClient(searchRoot);
            } else {
                Map<String, String> objects = parseBucketAndKey(metadata);
                bucketName = objects.get("bucket");
                String innerKey = objects.get("key");
                // For "/photos/2020/" the prefix is "2020/", which limits the recursive listing to
                // keys under that folder.
                if (!Utils.isNullOrEmpty(innerKey)) {
                    prefix = innerKey;
                }

                region = metadata.getAltId();
                parentMetadata = metadata;
                client = createClient(metadata);
            }
            if (client == null) {
                return new Result2<>(false);
            }

            ListObjectsV2Result result = client.listObjectsV2(new ListObjectsV2Request()
                    .withBucketName(bucketName)
                    .withPrefix(prefix));
            List<Metadata> metadataList = toMetadataList(result, bucketName, parentMetadata, region);
            filterMatches(query, metadataList, passedObjectsPaths, listCallback);
            // Follows continuation tokens page by page, filtering and reporting each page before
            // the next request, until the listing ends or either side cancels.
            while(result.isTruncated() && !isCancelled() && !listCallback.isCancelled()) {
                result = client.listObjectsV2(new ListObjectsV2Request()
                        .withBucketName(bucketName)
                        .withPrefix(prefix)
                        .withContinuationToken(result.getNextContinuationToken()));
                metadataList = toMetadataList(result, bucketName, parentMetadata, region);
                filterMatches(query, metadataList, passedObjectsPaths, listCallback);
            }
        } catch (Exception e) {
            Utils.logThrowable(e);
            return new Result2<>(false, new ProviderException(e.getLocalizedMessage(), 1010));
        }
        return new Result2<>(true);
    }

    @Override
    public Result2<Void> download(Metadata fromMetadata, Metadata toMetadata, ProgressListener2 outerListener) {
        try {
            AmazonS3Client client = createClient(fromMetadata);
            if (client == null) {
                return new Result2<>(false);
            }

            Map<String, String> objects = parseBucketAndKey(fromMetadata);
            String bucketName = objects.get("bucket");
            String key = objects.get("key");

            GetObjectRequest rangeObjectRequest = new GetObjectRequest(bucketName, key);
            // Stored in the field so the loop below can abort it and the finally block can close
            // it.
            this.inputStream = client.getObject(rangeObjectRequest).getObjectContent();

            File toFile = new File(toMetadata.getPath());
            // Removing an old file first lets createNewFile create a new one. If createNewFile
            // still returns false, nothing is written.
            if (toFile.exists()) {
                toFile.delete();
            }
            FileOutputStream fos = null;
            long totalBytes = fromMetadata.getFileSize();
            long totalBytesRead = 0;
            double lastReportProgress = 0;
            try {
                if (toFile.createNewFile()) {
                    fos = new FileOutputStream(toFile);

                    int read = 0;
                    byte[] bytes = new byte[1024 * 1024];
                    while (true) {
                        read = this.inputStream.read(bytes);
                        if (-1 == read) {
                            break;
                        }
                        fos.write(bytes, 0, read);

                        totalBytesRead += read;

                        // Checked after each write. abort stops the HTTP transfer instead of
                        // reading the rest of the body just to close it.
                        if (this.cancelled) {
                            this.inputStream.abort();
                            break;
                        }
                        if (outerListener != null && totalBytes > 0)
                        {
                            // Progress is a whole percentage of the size recorded in the metadata.
                            // The listener is called only when it has risen by at least one point.
                            // For a 200 MiB object, that is about once every 2 MiB read.
                            double progress = 100 * totalBytesRead / totalBytes;
                            if (progress - lastReportProgress >= 1)
                            {
                                outerListener.onProgressUpdate(totalBytesRead, totalBytes);
                                lastReportProgress = progress;
                            }
                        }
                    }
                }
            } catch (IOException e) {
                if (toFile.exists()) {
                    toFile.delete();
                }
                return new Result2<>(false, e);
            }
            finally {
                // Both streams are closed even after an error, and close errors are ignored so
                // they cannot hide the result already chosen.
                try {
                    if (this.inputStream != null) {
                        this.inputStream.close();
                        this.inputStream = null;
                    }
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException ioe) {
                }

                // A cancelled transfer leaves a partial file, so it is removed here.
                if (this.cancelled && toFile.exists()) {
                    toFile.delete();
                }
            }

            try {
                // Failure to set the time is ignored; the download still counts as a success.
                if (toFile.exists() && !this.cancelled) {
                    // sync last modified time
                    toFile.setLastModified(fromMetadata.getModifiedTime());
                }
            } catch (Exception e) {
            }
            if (this.cancelled) {
                return new Result2<>(false);
            }
        } catch (Exception e2) {
            Utils.logThrowable(e2);
            return new Result2<>(false, new ProviderException(e2.getLocalizedMessage(), 1002));
        }
        return new Result2<>(true);
    }

    @Override
    public Result2<Metadata> getRoot() {
        Metadata root = new Metadata();

        String bucketName;
        String path = "";
        bucketName = serverInfo.get2("S3_BUCKET_NAME");
        String hostLink = serverInfo.get2("HOST");
        try {
            // An unparsable HOST leaves path empty, so the root is built from the bucket name
            // alone, or is "/".
            path = new URL(hostLink).getPath();
        } catch (Exception e) {

        }
        if (!Utils.isNullOrEmpty(path) && !path.equals("/")) {
            if (!Utils.isNullOrEmpty(bucketName)) {
                String fullPath = Utils.joinPath("/" + bucketName + "/", path);
                root.setRawPath(fullPath + "/");
                root.setName(Utils.getFileName(path));
            } else {
                if (path.endsWith("/")) {
                    root.setRawPath(path);
                } else {
                    root.setRawPath(path + "/");
                }
                root.setName(Utils.getFileName(path));
            }
        } else {
            if (!Utils.isNullOrEmpty(bucketName))
            {
                root.setRawPath("/" + bucketName + "/");
                root.setName(bucketName);
            } else {
                // root folder
                root.setRawPath("/");
                root.setName("/");
            }
        }
        root.setFolder(true);
        root.setServerId(getServerInfo().getId());
        root.setProtocolType(serverInfo.getProtocolType());
        return new Result2<>(root);
    }

    @Override
    public Result2<List<Metadata>> listFiles(Metadata metadata) {
        List<Metadata> metadataList = new ArrayList<>();
        try {
            AmazonS3Client client = createClient(metadata);
            if (client == null) {
                return new Result2<>(metadataList);
            }

            if (metadata.getPath().equals("/")) {
                List<Bucket> buckets = null;
                try {
                    buckets = client.listBuckets();
                } catch (Exception e) {
                    // Outside the fallback, a bucket-listing error is swallowed so that the empty
                    // result below triggers the fallback. Inside it, the error is rethrown so the
                    // fallback sees a failure.
                    if (!this.inFallback)
                    {

                    } else {
                        throw e;
                    }
                }

                if (buckets != null && buckets.size() > 0) {
                    for (Bucket bucket : buckets) {
                        if (Utils.isNullOrEmpty(bucket.getName())) {
                            continue;
                        }

                        Metadata metaFolder = new Metadata();
                        metaFolder.setProtocolType(ProtocolTypeS3);
                        metaFolder.setServerId(serverInfo.getId());
                        metaFolder.setFolder(true);
                        metaFolder.setName(bucket.getName());
                        metaFolder.setRawPath("/" + metaFolder.getName() + "/");
                        metadataList.add(metaFolder);
                    }
                } else {
                    // No buckets visible, which happens with keys limited to one bucket, so the
                    // host is tried as a bucket-style URL.
                    if (!this.inFallback) {
                        return resolveBucketFromHost(metadata);
                    }
                }
            } else {
                Map<String, String> objects = parseBucketAndKey(metadata);
                String bucketName = objects.get("bucket");
                String key = objects.get("key");

                // For "/photos/2020/" the prefix is "2020/"; for a bucket root "/photos/" it is
                // "", which lists the bucket's top level.
                ListObjectsV2Request listRequest = new ListObjectsV2Request().withBucketName(bucketName).withDelimiter("/").withPrefix(key);
                ListObjectsV2Result result = null;
                try {
                    result = client.listObjectsV2(listRequest);
                } catch (Exception e) {
                    // Listing errors are swallowed only at the configured root, to leave the
                    // fallback a chance. Errors on any other folder are rethrown and end up in the
                    // outer catch.
                    if (!this.inFallback && metadata.getPath().equals(getRoot().data.getPath()))
                    {

                    } else {
                        throw e;
                    }
                }

                if (result != null) {
                    metadataList.addAll(toMetadataList(result, bucketName, metadata, metadata.getAltId()));

                    // Continuation tokens fetch further pages until the listing is complete or the
                    // operation is cancelled.
                    while (result.isTruncated() && !isCancelled()) {
                        result = client.listObjectsV2(new ListObjectsV2Request()
                                .withBucketName(bucketName)
                                .withDelimiter("/")
                                .withPrefix(key)
                                .withContinuationToken(result.getNextContinuationToken()));
                        metadataList.addAll(toMetadataList(result, bucketName, metadata, metadata.getAltId()));
                    }
                } else {
                    if (!this.inFallback) {
                        return resolveBucketFromHost(metadata);
                    }
                }
            }
        } catch (Exception e) {
            Utils.logThrowable(e);
            return new Result2<>(false, e);
        }
        return new Result2<>(metadataList);
    }

    @Override
    public Result2<Bitmap> getThumbnail2(Metadata metadata) {
        return new Result2<>();
    }

    @Override
    public Result2<Metadata> upload(Metadata fromMetadata, Metadata toMetadata, ProgressListener2 outerListener) {
        try {
            File fromFile = new File(fromMetadata.getPath());
            if (!fromFile.exists()) {
                // not exist
                Utils.logDebug("File not exist: " + fromMetadata.getPath());
                return new Result2<>(false);
            }

            AmazonS3Client s3Client = createClient(toMetadata);
            if (s3Client == null) {
                return new Result2<>(false);
            }

            Map<String, String> objects = parseBucketAndKey(toMetadata);
            String bucketName = objects.get("bucket");
            // The target must be a folder whose key ends in "/", or is empty at the bucket root,
            // so that appending the file name forms the object key.
            String key = objects.get("key") + fromMetadata.getName();

            long fileLength = fromFile.length();

            // A zero-length file is written with a single empty put, because the part loop below
            // would send no parts.
            if (fileLength == 0) {
                s3Client.putObject(bucketName, key, "");
                return new Result2<>(true);
            }

            ObjectMetadata objectMetadata = new ObjectMetadata();
            objectMetadata.setContentType("application/octet-stream");
            objectMetadata.setContentLength((long) (fileLength));

            InitiateMultipartUploadResult initiateMultipartUploadResult = s3Client.initiateMultipartUpload(
                    new InitiateMultipartUploadRequest(bucketName, key, objectMetadata));
            String uploadId = initiateMultipartUploadResult.getUploadId();

            // Parts are 5 MiB. At the threshold of 52,428,800,000 bytes this already makes exactly
            // 10,000 parts, so larger files get bigger parts. For 60,000,000,000 bytes that is
            // 6,000,600-byte parts: 9999 full parts and a final 600-byte part, 10,000 in total.
            int partSize = 1024 * 1024 * 5;
            if (fileLength >= 50 * 1024 * 1024 * 1000L) {
                partSize = (int)(fileLength / 9999);
            }

            List<PartETag> partETags = new ArrayList<PartETag>();
            long filePosition = 0;
            boolean fail = false;
            long lastProgressNotify = 0;
            // Sends the starting 0-of-total update before any part goes out.
            BackgroundTasks.runAction(() -> reportStart(outerListener, fileLength));
            int i = 1; // upload parts
            while(filePosition < fileLength && !fail) {
                if (this.isCancelled()) {
                    fail = true;
                    break;
                }
                // Shrinks the size for the final part to the bytes left. Because it is the last
                // part, the smaller size never carries over.
                partSize = (int) Math.min(partSize, (fileLength - filePosition));

                try {
                    // Create request to upload a part.
                    UploadPartRequest uploadRequest = new UploadPartRequest()
                            .withFile(fromFile)
                            .withFileOffset(filePosition)
                            .withBucketName(bucketName).withKey(key)
                            .withPartNumber(i)
                            .withPartSize(partSize)
                            .withUploadId(uploadId);

                    // Upload part and add response to our list.
                    UploadPartResult uploadPartResult = s3Client.uploadPart(uploadRequest);
                    // Part numbers start at 1 and go up by one per part, and the ETags are kept in
                    // that order for the completion request.
                    partETags.add(new PartETag(uploadPartResult.getPartNumber(), uploadPartResult.getETag()));

                    filePosition += partSize;
                    if (outerListener != null) {
                        long now = new Date().getTime();
                        // Throttles updates to one per second or more apart, measured after each
                        // finished part.
                        if (now - lastProgressNotify > 1000) {
                            if (!this.isCancelled()) {
                                // Copies into final locals because the lambda cannot capture the
                                // loop variables that keep changing.
                                final long uploadrd = filePosition;
                                final long uplen = fileLength;
                                BackgroundTasks.runAction(()-> reportProgress(outerListener, uploadrd, uplen));
                            }
                            lastProgressNotify = now;
                        }
                    }
                    i ++;
                } catch (Exception e) {
                    fail = true;
                    break;
                }
            }
            if (fail) {
                try {
                    // Aborting lets the store discard the parts already uploaded. Errors from the
                    // abort are ignored so the failure result is still returned.
                    s3Client.abortMultipartUpload(new AbortMultipartUploadRequest(bucketName, key, uploadId));
                } catch (Exception e) {
                    // ignore errors when aborting
                }
                return new Result2<>(false);
            }
            s3Client.completeMultipartUpload(new CompleteMultipartUploadRequest().withUploadId(uploadId).withBucketName(bucketName).withKey(key)
                    .withPartETags(partETags));
            Metadata newMeta = toMetadata.clone();
            newMeta.setName(fromMetadata.getName());
            // Built by appending the name to the folder path, in line with the key built above.
            newMeta.setRawPath(toMetadata.getPath() + fromMetadata.getName());
            newMeta.setParent(toMetadata);
            newMeta.setFileSize(fileLength);
            newMeta.setFolder(false);
            return new Result2<>(true, newMeta);
        } catch (Exception e) {
            Utils.logThrowable(e);
            return new Result2<>(false, new ProviderException(e.getLocalizedMessage(), 1003));
        }
    }

    @Override
    public Result2<String> getShareUrl(Metadata metadata) {
        try {
            AmazonS3Client client = createClient(metadata);
            if (client == null) {
                return new Result2<>(false);
            }

            Map<String, String> objects = parseBucketAndKey(metadata);
            String bucketName = objects.get("bucket");
            String key = objects.get("key");

            // 1000 * 60 * 60 * 24 = 86,400,000 ms ahead of the current time.
            Date expiration = new Date(new Date().getTime() + 1000 * 60 * 60 * 24);
            URL url = client.generatePresignedUrl(bucketName, key, expiration);
            return new Result2<>(true, url.toString());
        } catch (Exception e) {
            Utils.logThrowable(e);
            return new Result2<>(false, new ProviderException(e.getLocalizedMessage(), 1004));
        }
    }

    @Override
    public Result2<Void> createFile(Metadata parentMetadata, String filename) {
        try {
            AmazonS3Client client = createClient(parentMetadata);
            if (client == null) {
                return new Result2<>(false);
            }

            Map<String, String> objects = parseBucketAndKey(parentMetadata);
            String bucketName = objects.get("bucket");
            // The parent's key must end in "/", or be empty at the bucket root. For
            // "/photos/2020/" and "a.txt" the key is "2020/a.txt".
            String key = objects.get("key") + filename;
            client.putObject(bucketName, key, "");
        } catch (Exception e) {
            Utils.logThrowable(e);
            return new Result2<>(false, new ProviderException(e.getLocalizedMessage(), 1004));
        }
        return new Result2<>(true);
    }

    @Override
    public Result2<Void> deleteFiles(List<Metadata> metadataList) {
        List<Metadata> objectList = new ArrayList<>();
        boolean foldersDeleted = true;
        for (Metadata metadata : metadataList) {
            if (isCancelled()) {
                return new Result2<>(false);
            }
            // Folder deletes are run one by one. A failed folder delete makes the result fail
            // after the batched file delete has run.
            if (metadata.isFolder()) {
                if (!deleteDirectory(metadata)) {
                    foldersDeleted = false;
                }
            } else {
                objectList.add(metadata);
            }
        }
        if (isCancelled()) {
            // Cancelling after the folders stops before any file is deleted.
            return new Result2<>();
        }

        if (!deleteObjects(objectList)) {
            return new Result2<>(false, new ProviderException("Failed to delete files", 1005));
        }
        if (!foldersDeleted) {
            return new Result2<>(false, new ProviderException("Failed to delete files", 1005));
        }
        return new Result2<>();
    }

    @Override
    public Result2<Metadata> createFolder(Metadata parentMetadata, String newFolderName) {
        Metadata metadata = null;
        try {
            AmazonS3Client client = createClient(parentMetadata);
            if (client == null) {
                return new Result2<>(false);
            }

            metadata = parentMetadata.clone();
            Map<String, String> objects = parseBucketAndKey(parentMetadata);
            String bucketName = objects.get("bucket");
            // A folder is stored as an empty object whose key ends in "/". listFiles() shows it as a
            // common prefix and toMetadataList hides it as a file.
            String key = objects.get("key") + newFolderName + "/";
            client.putObject(bucketName, key, "");

            String newPath = parentMetadata.getPath() + newFolderName + "/";
            metadata.setParent(parentMetadata);
            metadata.setRawPath(newPath);
            metadata.setName(newFolderName);
        } catch (Exception e) {
            Utils.logThrowable(e);
            return new Result2<>(false, new ProviderException(e.getLocalizedMessage(), 1004));
        }
        return new Result2<>(true, metadata);
    }
}
