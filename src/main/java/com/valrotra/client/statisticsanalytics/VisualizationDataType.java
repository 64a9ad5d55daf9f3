/*
 * Names four data kinds: nominal, ordinal, quantitative and qualitative.
 */
package com.valrotra.client.statisticsanalytics;

public enum VisualizationDataType
{
	NOMINAL, ORDINAL, QUANTITATIVE, QUALITATIVE
}
