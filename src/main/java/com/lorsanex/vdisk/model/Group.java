/*
 * Adds no members of its own; it only joins ArrayList behaviour to the BaseType type, so a list
 * can come out of a parser like a single model.
 */
package com.lorsanex.vdisk.model;

import java.util.ArrayList;

/**
 * A list of parsed models. It is an ArrayList so it can be handed straight to the db helpers
 * and adapters, and a BaseType so GroupParser can return it.
 */
public class Group<T> extends ArrayList<T> implements BaseType {

	private static final long serialVersionUID = 1L;

}
