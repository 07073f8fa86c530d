package bk2010.hardware;

/**
 * Memory models that the BK-0010 disk controller switches between.
 */
public interface BKMemorySelector
{
	void setBase10Model();
	void setFDD10Model();
	void setBASIC10Model();
}
