package com.jalverex.camel.support.resume.adapters;

import java.io.File;
import java.nio.ByteBuffer;

import org.apache.camel.component.file.GenericFile;
import org.apache.camel.component.file.consumer.FileOffsetResumeAdapter;
import org.apache.camel.component.file.consumer.FileResumeAdapter;
import org.apache.camel.resume.Cacheable;
import org.apache.camel.resume.Deserializable;
import org.apache.camel.resume.Offset;
import org.apache.camel.resume.OffsetKey;
import org.apache.camel.resume.ResumeAdapter;
import org.apache.camel.resume.cache.ResumeCache;
import org.apache.camel.support.resume.OffsetKeys;
import org.apache.camel.support.resume.Offsets;

/**
 * Wraps the file component's resume adapter so that offsets kept under a ResumeKey reach it under
 * the file the key names, and so that only the offsets of this binding are restored. It is not a
 * DirectoryEntriesResumeAdapter: the file consumer would then skip whole files.
 */
public class SolaceFileResumeAdapterDelegate implements FileResumeAdapter, FileOffsetResumeAdapter, Cacheable, Deserializable {

    private final ResumeAdapter adapter;

    private final String bindingName;

    /**
     * bindingName must equal the binding part of the stored keys, or deserialize restores nothing.
     */
    public SolaceFileResumeAdapterDelegate(ResumeAdapter adapter, String bindingName) {
        this.adapter = adapter;
        this.bindingName = bindingName;
    }

    @Override
    public void resume() {
        adapter.resume();
    }

    /**
     * The wrapped adapter must be a FileOffsetResumeAdapter, or this cast throws
     * ClassCastException.
     */
    @Override
    public void setResumePayload(GenericFile<File> genericFile) {
        ((FileOffsetResumeAdapter) adapter).setResumePayload(genericFile);
    }

    @Override
    public boolean add(OffsetKey<?> key, Offset<?> offset) {
        // The file component keys its offsets by java.io.File
        if (key.getValue() instanceof ResumeKey resumeKey) {
            return cacheable().add(OffsetKeys.of(new File(resumeKey.filePath())), offset);
        }
        return cacheable().add(key, offset);
    }

    @Override
    public void setCache(ResumeCache<?> cache) {
        cacheable().setCache(cache);
    }

    @Override
    public ResumeCache<?> getCache() {
        return cacheable().getCache();
    }

    @Override
    public boolean deserialize(ByteBuffer keyBuffer, ByteBuffer valueBuffer) {
        // The checkpoint queue replays "sub://" keys with Long offsets
        ResumeKey resumeKey = ResumeKey.parse((String) deserializeKey(keyBuffer));
        // Keys of other bindings, and text that is not a ResumeKey, are skipped, so one queue can
        // hold several bindings' offsets.
        if (resumeKey != null && bindingName.equals(resumeKey.bindingName())) {
            cacheable().add(OffsetKeys.of(new File(resumeKey.filePath())), Offsets.of(deserializeValue(valueBuffer)));
        }
        // Skipped entries also report true.
        return true;
    }

    /**
     * The wrapped adapter must also be Cacheable; otherwise every cache call fails with
     * ClassCastException.
     */
    private Cacheable cacheable() {
        return (Cacheable) adapter;
    }
}
