package com.lanvebex.enovfederationaccess.enovfedeutils;

import java.util.Vector;

/**
 * The rows that a read returns, one ENOVMap a row, in the order the database gave them.
 */
public class ENOVContainer extends Vector<ENOVMap> {
}
