/*
 * Keeps an ordered list of transcoders, each registered for a source class and a target class, and
 * answers lookups for a requested source/target pair. If the target is the same as the source or a
 * supertype of it, the identity transcoder serves the request. Otherwise, entries are checked in
 * registration order. All methods synchronize on the registry, so registration and lookups from
 * different threads do not interleave.
 */
package app.transcode;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索不同种类的Resource的转换器
 */
public class TranscoderRegistry {

    private final List<TranscoderEntry> entries = new ArrayList<>();

    /**
     * transcodeClass是resourceClass的父类或同一个类时,该方法返回IdentityTranscoder.get()
     * 否则通过entries查找方法参数resourceClass和transcodeClass对应的ResourceTranscoder
     *
     * @param resourceClass   需要编码的Resource对应的类
     * @param transcodeClass  需要编码的Resource可能对应的类的父类或相同的类
     */

    public synchronized ResourceTranscoder getTranscoder(
            Class resourceClass, Class transcodeClass) {
        // For example, asking to go from Bitmap to Object returns the identity transcoder without
        // consulting any entries.
        if (transcodeClass.isAssignableFrom(resourceClass)) {
            return IdentityTranscoder.get();
        }

        // The first match wins, so an earlier entry with a broader source class shadows later,
        // more specific ones.
        for (TranscoderEntry entry : entries) {
            if (entry.matches(resourceClass, transcodeClass)) {
                return entry.transcoder;
            }
        }

        throw new IllegalArgumentException(
                "No transcoder registered to transcode from "
                        + resourceClass
                        + " to "
                        + transcodeClass);
    }

    /**
     * 每找到一个能将resourceClass转换为transcodeClass的方式,就在返回的列表中加入一次transcodeClass
     */

    public synchronized List getTranscodeClasses(
            Class resourceClass, Class transcodeClass) {
        List<Class> transcodeClasses = new ArrayList<>();
        if (transcodeClass.isAssignableFrom(resourceClass)) {
            transcodeClasses.add(transcodeClass);
            return transcodeClasses;
        }

        for (TranscoderEntry entry : entries) {
            if (entry.matches(resourceClass, transcodeClass)) {
                // The same class is added once per matching entry. Two matching entries for T give
                // [T, T], and no match gives an empty list.
                transcodeClasses.add(transcodeClass);
            }
        }

        return transcodeClasses;
    }

    public synchronized void register(
            Class decodedResourceClass,
            Class transcodedResourceClass,
            ResourceTranscoder transcoder) {
        entries.add(
                new TranscoderEntry(decodedResourceClass, transcodedResourceClass, transcoder));
    }

    private static final class TranscoderEntry {

        private final Class fromClass;
        private final Class toClass;
        final ResourceTranscoder transcoder;

        TranscoderEntry(
                Class fromClass,
                Class toClass,
                ResourceTranscoder transcoder) {
            this.fromClass = fromClass;
            this.toClass = toClass;
            this.transcoder = transcoder;
        }

        public boolean matches(Class resourceClass, Class transcodeClass) {
            // The source side accepts subclasses and the target side accepts subtypes of the
            // request. For example, an entry from Bitmap to BitmapDrawable matches a request from
            // Bitmap to Drawable.
            return fromClass.isAssignableFrom(resourceClass) && transcodeClass.isAssignableFrom(toClass);
        }
    }
}
