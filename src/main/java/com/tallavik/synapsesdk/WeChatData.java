/*
 * Holds one WeChat link record as public mutable fields, with defaults of an empty UnionId,
 * unverified, Primary 1 and TimeStamp -1.
 */
package com.tallavik.synapsesdk;

public class WeChatData {
    public String UnionId = "";
    public boolean Verified = false;
    public int Primary = 1;
    public long TimeStamp = -1;

    public WeChatData() {
    }

    /**
     * The three-argument form sets TimeStamp to -1, the same value as the field default.
     */
    public WeChatData(String unionid, boolean verified, int primary){
        this.UnionId = unionid;
        this.Verified = verified;
        this.Primary = primary;
        this.TimeStamp = -1;
    }

    public WeChatData(String unionid, boolean verified, int primary, long timestamp){
        this.UnionId = unionid;
        this.Verified = verified;
        this.Primary = primary;
        this.TimeStamp = timestamp;
    }

    @Override
    public boolean equals(Object obj){
        // Equality and hashCode use only UnionId, so two records that differ in Verified, Primary
        // or TimeStamp count as the same entry in sets and maps.
        if (obj instanceof WeChatData ){
            return ((WeChatData) obj).UnionId.equals(this.UnionId);
        }
        return false;
    }

    @Override
    public int hashCode(){
        return UnionId == null ? 0 : UnionId.hashCode();
    }

    @Override
    public String toString(){
        return "WeChatData{" +
                "UnionId='" + UnionId + '\'' +
                ", Verified=" + Verified +
                ", Primary=" + Primary +
                ", TimeStamp=" + TimeStamp +
                '}';
    }
}
