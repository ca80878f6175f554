/*
 * Iterates Box upload session parts by giving the parent BoxIterator a creator for
 * BoxUploadSessionPart objects.
 */
package com.box.androidsdk.content.models;

import app.codec.ByteDecoder;

/**
 * Iterator for Box upload session parts request.
 */
// | +---BoxIterator
// | +---BoxIteratorUploadSessionParts
public class BoxIteratorUploadSessionParts extends BoxIterator<BoxUploadSessionPart> {

    private static final long serialVersionUID = -4986339348447936122L;

    /**
     * Transient, so it is not serialized; getObjectCreator builds it lazily on first use and again
     * after deserialization.
     */
    private transient BoxJsonObject.BoxJsonObjectCreator<BoxUploadSessionPart> partsCreator;

    /**
     * No args constructor for iterator of BoxUploadSessionParts.
     */
    public BoxIteratorUploadSessionParts() {
        super();
    }

    @Override
    protected BoxJsonObject.BoxJsonObjectCreator<BoxUploadSessionPart> getObjectCreator() {
        if (this.partsCreator != null) {
            return this.partsCreator;
        }
        this.partsCreator = BoxJsonObject.getBoxJsonObjectCreator(BoxUploadSessionPart.class);
        return this.partsCreator;
    }

    /**
     * Passes the decoder to the parent; the creator is still obtained lazily through
     * getObjectCreator.
     */
    public BoxIteratorUploadSessionParts(ByteDecoder decoder) {
        super(decoder);
    }
}
