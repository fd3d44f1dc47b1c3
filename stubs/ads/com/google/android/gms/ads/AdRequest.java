// Stand-in for the ad SDK's AdRequest (the SDK is not served as a jar and no ad service is
// rebuilt): it only keeps what the app puts into a request.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private final List<String> keywords;
    private final Date birthday;
    private final Integer gender;

    private AdRequest(Builder builder) {
        keywords = builder.keywords;
        birthday = builder.birthday;
        gender = builder.gender;
    }

    public static class Builder {
        private final List<String> keywords = new ArrayList<>();
        private Date birthday;
        private Integer gender;

        public Builder addKeyword(String keyword) {
            keywords.add(keyword);
            return this;
        }

        public Builder setBirthday(Date birthday) {
            this.birthday = birthday;
            return this;
        }

        public Builder setGender(int gender) {
            this.gender = gender;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
