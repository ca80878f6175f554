package app.common;

/**
 * The kind of storage a ServerInfo or Metadata belongs to. Stored and parcelled by name.
 */
public enum StorageProtocol {
    ProtocolTypeUnknown,
    ProtocolTypeLocal,
    ProtocolTypeExternalStorage,
    ProtocolTypeMediaStore,
    ProtocolTypeSamba,
    ProtocolTypeFTP,
    ProtocolTypeSFTP,
    ProtocolTypeWebdav,
    ProtocolTypeOwnCloud,
    ProtocolTypeNfs,
    ProtocolTypeS3,
    ProtocolTypeGoogleDrive,
    ProtocolTypeDropbox,
    ProtocolTypeOneDrive,
    ProtocolTypeBox,
    ProtocolTypeBaidu,
    ProtocolTypeAliyun
}
