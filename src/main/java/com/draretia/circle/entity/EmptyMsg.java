/*
 * Declares a class with no fields or methods, so an instance carries nothing beyond its type.
 */
package com.draretia.circle.entity;

public class EmptyMsg {
}
