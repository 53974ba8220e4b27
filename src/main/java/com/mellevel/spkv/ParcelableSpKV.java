/*
 * Carries an SpKV instance across a Parcel as its id, two ashmem file descriptors and its crypt
 * key, so the receiving side can reopen the same shared memory. writeToParcel and createFromParcel
 * use the same order: id, data descriptor, meta descriptor, key. The receiver gets its own
 * descriptors through the parcel and detaches them into ints, and toSpKV rebuilds the instance
 * from those ints.
 */
package com.mellevel.spkv;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import java.io.IOException;

/**
 * 允许在进程间传递 SpKV 实例的 Parcelable 类
 * 在构造 Intent 传递的 extras 包里放置 SpKV 类型的二进制数据时
 * bundle.putParcelable(SPKV_KEY, ParcelableSpKV)
 * 从 extras 包里获取后, 通过 toSpKV() 函数转换为 SpKV 实例
 */
public final class ParcelableSpKV implements Parcelable {
    private String mmapId;
    /**
     * Raw descriptors; a negative value in either one makes toSpKV return null.
     */
    private int ashmemFd;
    private int ashmemMetaFd;
    private String cryptKey;

    /**
     * SpKV 实例将转换为 ParcelableSpKV
     *
     * @param kv 要传递的 SpKV
     */
    public ParcelableSpKV(SpKV kv) {
        this.mmapId = kv.mmapID();
        this.ashmemFd = kv.ashmemFD();
        this.ashmemMetaFd = kv.ashmemMetaFD();
        this.cryptKey = kv.cryptKey();
    }

    /**
     * 将 ParcelableSpKV 转换为 SpKV 实例
     *
     * @return ParcelableSpKV 对应的 SpKV 实例
     */
    public SpKV toSpKV() {
        if (ashmemFd < 0 || ashmemMetaFd < 0) {
            return null;
        }
        return SpKV.withAshmemFD(mmapId, ashmemFd, ashmemMetaFd, cryptKey);
    }

    public static final Creator<ParcelableSpKV> CREATOR = new Creator<ParcelableSpKV>() {
        @Override
        public ParcelableSpKV createFromParcel(Parcel in) {
            String mmapId = in.readString();
            Parcelable.Creator<ParcelFileDescriptor> PfdCREATOR = ParcelFileDescriptor.CREATOR;
            ParcelFileDescriptor fd = PfdCREATOR.createFromParcel(in);
            ParcelFileDescriptor metaFd = PfdCREATOR.createFromParcel(in);
            String cryptKey = in.readString();
            // If either descriptor is missing no object is built, and the creator returns null.
            if (fd == null || metaFd == null) {
                return null;
            }
            // detachFd hands the raw descriptors over to the new object, so the
            // ParcelFileDescriptor wrappers no longer close them.
            return new ParcelableSpKV(mmapId, fd.detachFd(), metaFd.detachFd(), cryptKey);
        }

        @Override
        public ParcelableSpKV[] newArray(int size) {
            return new ParcelableSpKV[size];
        }
    };

    private ParcelableSpKV(String mmapId, int ashmemFd, int ashmemMetaFd, String cryptKey) {
        this.mmapId = mmapId;
        this.ashmemFd = ashmemFd;
        this.ashmemMetaFd = ashmemMetaFd;
        this.cryptKey = cryptKey;
    }

    @Override
    public int describeContents() {
        // Tells the system that this parcelable holds file descriptors.
        return CONTENTS_FILE_DESCRIPTOR;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        //这里实现用黑科技，我们利利用Parcel封装了writeFileDescriptor，只要使用ParcelFileDescriptor#fromFd
        try {
            dest.writeString(mmapId);
            // fromFd duplicates the descriptor, which leaves this object's own descriptors open
            // and unchanged.
            ParcelFileDescriptor srcFd = ParcelFileDescriptor.fromFd(ashmemFd);
            ParcelFileDescriptor srcMetaFd = ParcelFileDescriptor.fromFd(ashmemMetaFd);
            // PARCELABLE_WRITE_RETURN_VALUE makes each duplicate close once it has been written,
            // so only the copies carried by the parcel stay open.
            srcFd.writeToParcel(dest, flags | Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            srcMetaFd.writeToParcel(dest, flags | Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            // always written, even when null, since createFromParcel always reads it
            dest.writeString(cryptKey);
        } catch (IOException error) {
            error.printStackTrace();
        }
    }
}
