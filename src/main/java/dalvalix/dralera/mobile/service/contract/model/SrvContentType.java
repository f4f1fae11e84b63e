/*
 * Five content kinds whose ordinals run from Unknown at 0 to Video at 4, so reordering them
 * changes every ordinal.
 */
package dalvalix.dralera.mobile.service.contract.model;

public enum SrvContentType {
	Unknown, Text, Html, Image, Video
}
