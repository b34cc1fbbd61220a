/*
 * Success flag plus two untyped payloads that callers must cast themselves.
 */
package com.lanbelia.taojianghu.model;

public class BooleanResult {

	public boolean success;

	public Object data;

	public Object data2;

}
