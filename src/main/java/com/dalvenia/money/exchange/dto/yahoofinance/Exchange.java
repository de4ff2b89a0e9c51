/*
 * Holds one currency-pair quote as mutable public fields with matching getters and setters: a pair
 * id, a name, the rate, bid and ask prices, and the date and time as plain strings. The id carries
 * both currencies, and the getters split them out by position rather than storing them separately.
 */
package com.dalvenia.money.exchange.dto.yahoofinance;

public class Exchange {
        public String id;
        public String Name;
        public Double Rate;
        public String Date;
        public String Time;
        public Double Ask;
        public Double Bid;

        public Exchange() {

        }

        /**
         * Fills every field in one call without checking any value, so a null or short id fails
         * only later, in the currency getters.
         */
        public Exchange(String id, String Name, Double Rate, String Date, String Time, Double Ask, Double Bid) {
                this.id = id;
                this.Name = Name;
                this.Rate = Rate;
                this.Date = Date;
                this.Time = Time;
                this.Ask = Ask;
                this.Bid = Bid;
        }

        public Double getAsk() {
                return Ask;
        }

        public Double getBid() {
                return Bid;
        }

        public String getDate() {
                return Date;
        }

        /**
         * Everything after the first three characters of id, e.g. "EURUSD" gives "USD"; id must be
         * non-null and at least three characters long or substring throws.
         */
        public String getDstCurrency() {
                return id.substring(3);
        }

        public String getId() {
                return id;
        }

        public String getName() {
                return Name;
        }

        public Double getRate() {
                return Rate;
        }

        /**
         * The first three characters of id, e.g. "EURUSD" gives "EUR"; the same non-null,
         * three-character precondition applies.
         */
        public String getSrcCurrency() {
                return id.substring(0, 3);
        }

        public String getTime() {
                return Time;
        }

        public void setAsk(Double ask) {
                Ask = ask;
        }

        public void setBid(Double bid) {
                Bid = bid;
        }

        public void setDate(String date) {
                Date = date;
        }

        public void setId(String id) {
                this.id = id;
        }

        public void setName(String name) {
                Name = name;
        }

        public void setRate(Double rate) {
                Rate = rate;
        }

        public void setTime(String time) {
                Time = time;
        }

        @Override
        public String toString() {
                return "Exchange [id=" + id + ", Name=" + Name + ", Rate=" + Rate + ", Date=" + Date + ", Time=" + Time + ", Ask="
                        + Ask + ", Bid=" + Bid + "]";
        }
}
