/*
 * Hands out ids one at a time from a block fetched with DB.genGlobalLongIds, and fetches a fresh
 * block of count ids when none is held or the current block is used up. getId locks the instance,
 * so concurrent callers never get the same slot.
 */
package kd.fi.pa.algox;

import java.io.Serializable;

import kd.bos.db.DB;

/**
* @description PA id生成器
* 
**/
public class PAIdCreator implements Serializable {

    private static final long serialVersionUID = 8777081169507662714L;

    //一次获取个数
    private static final int DEFAULT_COUNT = 10000;

    //当次提取的id
    private long[] ids;

    //当前下标
    private int pos =0;

    //需要提取的id个数
    private int count;

    public PAIdCreator() {
        this.count = DEFAULT_COUNT;
    }

    public PAIdCreator(int count) {
        this.count = count;
    }

    /**
     * 获取id
     *
     * @return Long
     */
    public Long getId() {
        synchronized (this) {
            if (null == ids || pos >= count) {
                ids = DB.genGlobalLongIds(count);
                pos = 0;
            }
            return ids[pos++];
        }
    }

    /**
     * 设置单次获取id个数
     *
     * @param count 个数
     */
    public void setCount(int count) {
        // Drops the held block, so the next getId fetches a block of the new size.
        this.ids = null;
        this.pos = 0;
        this.count = count;
    }

}
