/*
 * Gson maps a block-test description onto this class. The description has a name, a start and end
 * time in seconds, and a list of groups. Each group has an allow or block flag, a list of numeric
 * types and a percent share. @Keep stops shrinking tools from renaming or removing these classes,
 * because Gson finds the fields through reflection and the @SerializedName keys.
 */
package co.mellevel.lib.block_test;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@Keep
public class BlockTestBean {

    @SerializedName("name")
    private String name;
    /**
     * Both times are whole seconds; if the JSON lacks a key, Gson leaves the long at 0.
     */
    @SerializedName("start_timestamp_s")
    private long startTimestampS;
    @SerializedName("end_timestamp_s")
    private long endTimestampS;
    @SerializedName("block_types_new")
    private List<BlockTypeBean> blockTypeBeans;

    public List<BlockTypeBean> getBlockTypes() {
        return blockTypeBeans;
    }

    public long getEndTimestampS() {
        return endTimestampS;
    }

    public String getName() {
        return name;
    }

    public long getStartTimestampS() {
        return startTimestampS;
    }

    @Override
    public String toString() {
        return "BlockTestBean{" +
                "testName='" + name + '\'' +
                ", startTimestampS=" + startTimestampS +
                ", endTimestampS=" + endTimestampS +
                ", blockTypeBeans=" + blockTypeBeans +
                '}';
    }

    @Keep
    static class BlockTypeBean {
        @SerializedName("is_allow")
        private boolean isAllow;
        @SerializedName("types")
        private List<Integer> types;
        @SerializedName("percent")
        private int percent;

        public int getPercent() {
            return percent;
        }

        /**
         * Builds a suffix from the flag and the types in list order, for example isAllow false
         * with types [1, 3] gives "_block_1_3". An empty list gives only "_allow" or "_block".
         */
        public String getTestTypeName() {
            StringBuilder builder = new StringBuilder();
            builder.append(isAllow ? "_allow" : "_block");
            for (int type : types) {
                builder.append("_").append(type);
            }
            return builder.toString();
        }

        public List<Integer> getTypes() {
            return this.types;
        }

        public boolean isAllow() {
            return this.isAllow;
        }

        @Override
        public String toString() {
            return "{" +
                    "isAllow=" + isAllow +
                    ", types=" + types +
                    ", percent=" + percent +
                    '}';
        }
    }
}
