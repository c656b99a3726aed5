/*
 * Declares no members and does not implement Restriction, so a Query cannot take it.
 */
package com.elbelix.fisheye.domain.query;

public class DateRestriction {
}
