package com.evtelor.spark.social;

import java.io.Serializable;

/**
 * Generic class for social profiles
 */
public abstract class Profile implements Serializable {
}
