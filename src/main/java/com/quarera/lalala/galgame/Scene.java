package com.quarera.lalala.galgame;

import java.util.List;

/**
 * One scene of the guide dialogue: its background and its sentences. Read with Jackson as well.
 */
public class Scene {

    public int index;           //场景序号
    public int next;            //下一个场景
    public int scene_bg_res;    //背景图资源id，0为不换背景
    public List<Sentence> sentences;
}
