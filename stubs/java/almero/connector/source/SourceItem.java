// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.source;

import java.time.Instant;
import java.util.List;
import java.util.StringJoiner;
import java.util.function.Function;

import almero.connector.commons.zeepath.ZeePaths;
import almero.connector.jdk.PropertyValueMap;

/**
 * An item extracted from the source: a dataset, a data process or a visualization.
 */
public class SourceItem {

    private final String kind;
    private final String name;
    private final ZeePath nativePath;
    private final String description;
    private final String markdownDescription;
    private final PropertyValueMap technicalMetadata;
    private final Instant updateTime;
    private final List<InternItemReference> itemReferenceIn;
    private final List<InternItemReference> itemReferenceOut;
    private final List<String> embeddedDatasets;
    private final List<SourceContactRelation> contactRelations;

    public SourceItem(Builder<?> builder) {
        this.kind = builder.kind;
        this.name = builder.name;
        this.nativePath = builder.nativePath == null ? null : ZeePaths.parse(builder.nativePath);
        this.description = builder.description;
        this.markdownDescription = builder.markdownDescription;
        this.technicalMetadata = builder.technicalMetadata;
        this.updateTime = builder.updateTime;
        this.itemReferenceIn = builder.itemReferenceIn;
        this.itemReferenceOut = builder.itemReferenceOut;
        this.embeddedDatasets = builder.embeddedDatasets;
        this.contactRelations = builder.contactRelations;
    }

    public String kind() {
        return kind;
    }

    public String name() {
        return name;
    }

    public ZeePath nativePath() {
        return nativePath;
    }

    public String description() {
        return description;
    }

    public String markdownDescription() {
        return markdownDescription;
    }

    public PropertyValueMap technicalMetadata() {
        return technicalMetadata;
    }

    public Instant updateTime() {
        return updateTime;
    }

    public List<InternItemReference> itemReferenceIn() {
        return itemReferenceIn;
    }

    public List<InternItemReference> itemReferenceOut() {
        return itemReferenceOut;
    }

    public List<String> embeddedDatasets() {
        return embeddedDatasets;
    }

    public List<SourceContactRelation> contactRelations() {
        return contactRelations;
    }

    protected StringJoiner describe() {
        return new StringJoiner(", ", kind + "[", "]")
                .add("name='" + name + "'")
                .add("nativePath='" + nativePath + "'")
                .add("description='" + description + "'")
                .add("markdownDescription='" + markdownDescription + "'")
                .add("technicalMetadata=" + technicalMetadata)
                .add("updateTime=" + updateTime)
                .add("itemReferenceIn=" + itemReferenceIn)
                .add("itemReferenceOut=" + itemReferenceOut)
                .add("embeddedDatasets=" + embeddedDatasets)
                .add("contactRelations=" + contactRelations);
    }

    @Override
    public String toString() {
        return describe().toString();
    }

    public static class Builder<T extends SourceItem> {
        private final Function<Builder<T>, T> factory;
        private final String kind;
        private final String name;
        private String nativePath;
        private String description;
        private String markdownDescription;
        private PropertyValueMap technicalMetadata = PropertyValueMap.create();
        private Instant updateTime;
        private List<InternItemReference> itemReferenceIn = List.of();
        private List<InternItemReference> itemReferenceOut = List.of();
        private List<String> embeddedDatasets = List.of();
        private List<SourceContactRelation> contactRelations = List.of();
        List<SourceField> fields = List.of();

        public Builder(String kind, String name, Function<Builder<T>, T> factory) {
            this.kind = kind;
            this.name = name;
            this.factory = factory;
        }

        public Builder<T> nativePath(String nativePath) {
            this.nativePath = nativePath;
            return this;
        }

        public Builder<T> description(String description) {
            this.description = description;
            return this;
        }

        public Builder<T> markdownDescription(String markdownDescription) {
            this.markdownDescription = markdownDescription;
            return this;
        }

        public Builder<T> technicalMetadata(PropertyValueMap technicalMetadata) {
            this.technicalMetadata = technicalMetadata;
            return this;
        }

        public Builder<T> updateTime(Instant updateTime) {
            this.updateTime = updateTime;
            return this;
        }

        public Builder<T> itemReferenceIn(List<InternItemReference> itemReferenceIn) {
            this.itemReferenceIn = List.copyOf(itemReferenceIn);
            return this;
        }

        public Builder<T> itemReferenceOut(List<InternItemReference> itemReferenceOut) {
            this.itemReferenceOut = List.copyOf(itemReferenceOut);
            return this;
        }

        public Builder<T> embeddedDataset(List<String> embeddedDatasets) {
            this.embeddedDatasets = List.copyOf(embeddedDatasets);
            return this;
        }

        public Builder<T> contactRelations(List<SourceContactRelation> contactRelations) {
            this.contactRelations = List.copyOf(contactRelations);
            return this;
        }

        public Builder<T> fields(List<SourceField> fields) {
            this.fields = List.copyOf(fields);
            return this;
        }

        public T build() {
            return factory.apply(this);
        }
    }
}
