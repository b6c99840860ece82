package kd.fi.pa.utils;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.google.common.hash.Hashing;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;

/**
 * 模型数据的维度哈希（dimhash）：按哈希维度顺序取维度值计算的16位十六进制串，
 * 维度值相同的数据无论从DynamicObject、RowX还是Row计算，得到的dimhash都相同
 */
public class AnalysisModelHashUtil {

    private static final String DIMHASH = "dimhash";

    private static final int DIMHASH_LENGTH = 16;

    /**
     * dimhash前6位十六进制对应的整数，范围[0, 0xFFFFFF]
     */
    private static final int INT_VALUE_LENGTH = 6;

    private static final String SEPARATOR = "\u0001";

    private AnalysisModelHashUtil() {
    }

    /**
     * 参与计算dimhash的维度编码：模型的全部维度，按维度分录顺序
     */
    public static List<String> queryModelHashDimension(DynamicObject analysisModel) {
        return analysisModel.getDynamicObjectCollection("dimension_entry").stream()
                .map(entry -> entry.getDynamicObject("dimension").getString("number"))
                .collect(Collectors.toList());
    }

    /**
     * 模型实体是否有dimhash字段
     */
    public static boolean isModelContainsDimHash(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber).findProperty(DIMHASH) != null;
    }

    public static String calculateDimHash(DynamicObject data, List<String> hashDimensions) {
        // 基础资料维度直接取主键，不加载引用的数据
        return hash(hashDimensions, dim -> data.getDataEntityType().getProperty(dim) instanceof BasedataProp
                ? data.get(dim + "_id") : data.get(dim));
    }

    public static String calculateDimHash(RowMeta rowMeta, RowX rowX, List<String> hashDimensions) {
        return hash(hashDimensions, dim -> {
            int index = rowMeta.getFieldIndex(dim, false);
            return index < 0 ? null : rowX.get(index);
        });
    }

    public static String calculateDimHash(Row row, List<String> hashDimensions) {
        return hash(hashDimensions, row::get);
    }

    public static boolean isValidDimhash(String dimhash) {
        return dimhash != null && dimhash.length() == DIMHASH_LENGTH && !dimhash.trim().isEmpty();
    }

    public static int dimhashToIntValue(String dimhash) {
        return Integer.parseInt(dimhash.substring(0, INT_VALUE_LENGTH), 16);
    }

    private static String hash(List<String> hashDimensions, Function<String, Object> valueOf) {
        String joined = hashDimensions.stream().map(dim -> normalize(valueOf.apply(dim)))
                .collect(Collectors.joining(SEPARATOR));
        // 64位哈希的十六进制文本，正好16位
        return Hashing.sipHash24().hashString(joined, StandardCharsets.UTF_8).toString();
    }

    /**
     * 维度值统一为文本：基础资料取主键；数值去掉末尾的0（Integer与Long的同一id相同），
     * 0与null同为空（未填的基础资料）；日期取毫秒数；文本去掉首尾空格（" "与null同为空）
     */
    private static String normalize(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return "";
        }
        if (value instanceof Number) {
            BigDecimal number = new BigDecimal(value.toString());
            return number.signum() == 0 ? "" : number.stripTrailingZeros().toPlainString();
        }
        if (value instanceof Date) {
            return Long.toString(((Date) value).getTime());
        }
        return value.toString().trim();
    }
}
