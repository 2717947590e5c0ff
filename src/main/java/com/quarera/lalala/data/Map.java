/*
 * Pairs a uuid with its list of entrances.
 */
package com.quarera.lalala.data;

import java.util.ArrayList;

public class Map {
    public String uuid;
    public ArrayList<Entrance> entrances;
}
