package com.vellara.tools.common;

/**
 * The result of invoking an analyser; the findings themselves go through the filter chain.
 */
public class AnalysisResponse {
}
