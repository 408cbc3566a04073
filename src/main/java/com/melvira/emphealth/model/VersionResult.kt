/*
 * Describes firmware and resource-file versions with their URLs and texts, and is Parcelable so
 * instances can pass through Android Parcels; writeToParcel and CREATOR must agree on field order
 * and types.
 */
package com.melvira.emphealth.model

import android.os.Parcel
import android.os.Parcelable

data class VersionResult(
        // 固件版本号
        val wareVersion: Long = 0,
        //资源文件版本号
        val resVersion: Int = 0,
        //固件下载url
        val wareUrl: String = "",
        //资源文件下载url
        val resUrl: String = "",
        //固件类型
        val wareType: String = "",
        //固件名称
        val firmWare: String = "",
        //固件简单描述
        val wareMsg: String = "",
        //更新时间
        val uTime: String = ""
) : Parcelable {
    /**
     * Writes the long, then the int, then six strings; reordering without changing
     * createFromParcel scrambles fields.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(wareVersion)
        parcel.writeInt(resVersion)
        parcel.writeString(wareUrl)
        parcel.writeString(resUrl)
        parcel.writeString(wareType)
        parcel.writeString(firmWare)
        parcel.writeString(wareMsg)
        parcel.writeString(uTime)
    }

    /**
     * Zero declares no file descriptors inside the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VersionResult> = object : Parcelable.Creator<VersionResult> {
            // Each !! throws on a null string, but writeToParcel writes none since every field is
            // non-null.
            override fun createFromParcel(parcel: Parcel): VersionResult {
                // Fields are read in the order writeToParcel wrote them
                return VersionResult(parcel.readLong(), parcel.readInt(), parcel.readString()!!,
                        parcel.readString()!!, parcel.readString()!!, parcel.readString()!!,
                        parcel.readString()!!, parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<VersionResult?> {
                return arrayOfNulls(size)
            }
        }
    }
}
