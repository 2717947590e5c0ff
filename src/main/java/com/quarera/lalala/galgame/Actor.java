/*
 * Holds one companion's profile as plain mutable fields filled in one setter at a time: text
 * details such as height, birthday and blood type, portrait file names, the portrait and
 * click-area sizes, and the touchable regions of the portrait. No field has a value beyond Java's
 * null or 0 until its setter runs, so each getter returns null before then.
 */
package com.quarera.lalala.galgame;

import java.util.HashMap;

/**
 * Profile of a selectable companion character, read from the actors file (GalControl.readActors).
 */
public class Actor {

    private String name;
    private String emojDefault;
    private String gender;
    private String nickName;
    private String actorHeight;
    private String birthday;
    private String constellation;
    private String bloodType;
    private String actorColor;
    private String introduction;
    private String selectEmoj;
    /**
     * The portrait and click-area sizes are ints, while each ClickPosition keeps its bounds as
     * strings, so relating the two needs a parse first.
     */
    private int emojWidth;
    private int emojHeigh;
    private int clickWidth;
    private int clickHeigh;
    /**
     * Maps a click type to its touchable area; null until setClickPositions runs.
     */
    private HashMap<Integer, ClickPosition> clickPositions;

    /**
     * A touchable area of the portrait, keyed by its click type.
     */
    public class ClickPosition {
        /**
         * ClickPosition is an inner (non-static) class, so each instance is bound to an Actor and
         * is created through one, as actor.new ClickPosition().
         */
        private int type;
        /**
         * Bounds are stored exactly as given; nothing in this class parses or checks them.
         */
        private String top;
        private String left;
        private String height;
        private String width;

        public void setType(int type) {
            this.type = type;
        }

        public void setTop(String top) {
            this.top = top;
        }

        public void setLeft(String left) {
            this.left = left;
        }

        public void setHeight(String height) {
            this.height = height;
        }

        public void setWidth(String width) {
            this.width = width;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** File name of the default portrait, with extension. */
    public String getEmojDefault() {
        return emojDefault;
    }

    public void setEmojDefault(String emojDefault) {
        this.emojDefault = emojDefault;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    /** Key of the actor in GalControl.sActorPool. */
    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getActorHeight() {
        return actorHeight;
    }

    public void setActorHeight(String actorHeight) {
        this.actorHeight = actorHeight;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getConstellation() {
        return constellation;
    }

    public void setConstellation(String constellation) {
        this.constellation = constellation;
    }

    public String getBloodType() {
        return bloodType;
    }

    public void setBloodType(String bloodType) {
        this.bloodType = bloodType;
    }

    public String getActorColor() {
        return actorColor;
    }

    public void setActorColor(String actorColor) {
        this.actorColor = actorColor;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    /** Portrait shown in the actor chooser. */
    public String getSelectEmoj() {
        return selectEmoj;
    }

    public void setSelectEmoj(String selectEmoj) {
        this.selectEmoj = selectEmoj;
    }

    public void setEmojWidth(int emojWidth) {
        this.emojWidth = emojWidth;
    }

    public void setEmojHeigh(int emojHeigh) {
        this.emojHeigh = emojHeigh;
    }

    public void setClickWidth(int clickWidth) {
        this.clickWidth = clickWidth;
    }

    public void setClickHeigh(int clickHeigh) {
        this.clickHeigh = clickHeigh;
    }

    /**
     * Keeps the caller's map itself rather than a copy, so later changes the caller makes to it
     * are seen here.
     */
    public void setClickPositions(HashMap<Integer, ClickPosition> clickPositions) {
        this.clickPositions = clickPositions;
    }
}
