/*
 * Declares the technical metadata fields attached to Power BI items, each a static constant built
 * once through ConnectorBuilders from a fixed UUID and a display label. The constants come in
 * three kinds: plain strings, URLs and long text. Callers refer to these constants instead of
 * creating new descriptors.
 */
package almero.connector.powerbi.utils;

import java.util.UUID;

import almero.connector.jdk.ConnectorBuilders;
import almero.connector.source.LongTextSourceTechnicalMetadata;
import almero.connector.source.StringSourceTechnicalMetadata;
import almero.connector.source.UrlSourceTechnicalMetadata;

public final class PowerBiMetadata {

    /**
     * The UUIDs are fixed literals, so each field gets the same identifier every time the class
     * loads; changing one passes a different identifier for that field.
     */
    public static final StringSourceTechnicalMetadata REPORT_TYPE =
            ConnectorBuilders.stringData(UUID.fromString("c59ce8da-b7e6-475a-9bc0-ffaa9b43df43"), "Report Type");

    /**
     * These four fields are built with urlData, so they carry link values rather than free text.
     */
    public static final UrlSourceTechnicalMetadata WORKSPACE_URL =
            ConnectorBuilders.urlData(UUID.fromString("94bc330b-6e31-464d-ba89-76a6a1b2a77d"), "Workspace");

    public static final UrlSourceTechnicalMetadata REPORT_URL =
            ConnectorBuilders.urlData(UUID.fromString("63d341a9-7180-41ae-a9fc-c6de11476667"), "Report");

    public static final UrlSourceTechnicalMetadata SEMANTIC_MODEL_URL =
            ConnectorBuilders.urlData(UUID.fromString("fa17470e-073c-4358-97d4-7b3f92bb39c7"), "Semantic Model");

    public static final UrlSourceTechnicalMetadata APPLICATION_URL =
            ConnectorBuilders.urlData(UUID.fromString("cdba0037-4b0b-4655-8f91-f7bbd6d7a618"), "Application");

    public static final StringSourceTechnicalMetadata SOURCE_SERVER_NAME =
            ConnectorBuilders.stringData(UUID.fromString("bfc5e65a-7f8c-48ea-9a17-6dbda822ed8e"), "Source Server Name");

    public static final StringSourceTechnicalMetadata ENDORSEMENT =
            ConnectorBuilders.stringData(UUID.fromString("3ae2df0f-e69e-46cf-b6e4-cccb55643740"), "Endorsement");

    public static final StringSourceTechnicalMetadata CERTIFIED_BY =
            ConnectorBuilders.stringData(UUID.fromString("0b304ad2-a8b1-42e4-9950-e7e0e3c6a603"), "Certified By");

    public static final StringSourceTechnicalMetadata CREATED_BY =
            ConnectorBuilders.stringData(UUID.fromString("53b9acac-1a9e-44c7-9904-6766f2b16bcc"), "Created By");

    /**
     * Both date fields are declared with stringData, so creation and modification dates are held
     * as text, not as a date type.
     */
    public static final StringSourceTechnicalMetadata CREATION_DATE =
            ConnectorBuilders.stringData(UUID.fromString("b05f5e37-6de4-4bab-9787-b720c63d2e85"), "Creation Date");

    public static final StringSourceTechnicalMetadata MODIFIED_BY =
            ConnectorBuilders.stringData(UUID.fromString("ddb19033-387f-4f26-a476-d94518b1183d"), "Modified By");

    public static final StringSourceTechnicalMetadata MODIFIED_DATE =
            ConnectorBuilders.stringData(UUID.fromString("afc5d4f4-13f4-45b2-a439-c4b2b02d4193"), "Modified Date");

    /**
     * Pages are declared as a single string field rather than a list-valued one.
     */
    public static final StringSourceTechnicalMetadata PAGE_LIST =
            ConnectorBuilders.stringData(UUID.fromString("52f625de-2761-4747-9b60-bea9f8dc73cf"), "Pages");


    /**
     * The last two fields are the only long-text ones here.
     */
    public static final LongTextSourceTechnicalMetadata EXPRESSION =
            ConnectorBuilders.longTextData(UUID.fromString("2188c4bc-fdc5-43a6-a895-89afd9d28f81"), "Expression");

    public static final LongTextSourceTechnicalMetadata POWER_QUERY =
            ConnectorBuilders.longTextData(UUID.fromString("8691460c-a2b8-4f59-970f-fd3f026a6071"), "Power Query");
}
