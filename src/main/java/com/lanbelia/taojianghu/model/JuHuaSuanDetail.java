/*
 * Adds join counts and web-format content to JuHuaSuan; its hasSell hides the parent's field.
 */
package com.lanbelia.taojianghu.model;

public class JuHuaSuanDetail extends JuHuaSuan {

    /** 已参加的人数 */
    public int hasJoin;

    /** 包团人数 */
    public int countJoinNum;

    /** 已售出的数量 */
    public int hasSell;

    /** 介绍，网页格式 */
    public String content;

}
