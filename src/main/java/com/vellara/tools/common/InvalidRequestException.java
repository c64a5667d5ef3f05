package com.vellara.tools.common;

import java.util.List;

/**
 * Thrown when an analysis request lacks what a run needs.
 */
public class InvalidRequestException extends AnalysisException {

    private static final long serialVersionUID = 1L;

    /**
     * @param errors one message per problem with the request
     */
    public InvalidRequestException(List<String> errors) {
        // The list's toString puts the messages in brackets, separated by commas.
        super("Invalid analysis request: " + errors);
    }
}
