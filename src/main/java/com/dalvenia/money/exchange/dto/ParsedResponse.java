/*
 * Gson fills these private fields by reflection, so no setters exist; a level missing from the
 * answer stays null, and a caller reading getQuery().getResults().getRate() must check each step.
 */
package com.dalvenia.money.exchange.dto;

import com.dalvenia.money.exchange.dto.yahoofinance.Exchange;

import java.util.List;

/**
 * Gson shape of the rate answer: {"query": {"results": {"rate": [ {Exchange}, ... ]}}}.
 */
public class ParsedResponse {
    private Query query;

    public Query getQuery() {
        return query;
    }

    public static class Query {
        private Results results;

        public Results getResults() {
            return results;
        }
    }

    public static class Results {
        private List<Exchange> rate;

        public List<Exchange> getRate() {
            return rate;
        }
    }
}
