/*
 * Wraps one ISO 8583 message model, an IsoPackage read from XML configuration by Xml8583Config,
 * and lets callers reach its fields by number. Callers fill fields through the set methods, which
 * take text or byte-array values at up to three nesting levels, and then call pack to get the
 * bytes to send. Received bytes go through unpack into that same package, and the get methods then
 * read the parsed values back. Every method works on the single iosPackage field, so values
 * persist across calls until clean, a delete or a reload changes them. Packing, unpacking and MAC
 * input are delegated to the factory returned by IsoMsgFactory.getInstance.
 */
package com.tormerix.packet8583.factory;

import android.content.Context;

import com.tormerix.log.LogUtil;
import com.tormerix.packet8583.exception.Packet8583Exception;
import com.tormerix.packet8583.model.IsoField;
import com.tormerix.packet8583.model.IsoPackage;
import com.tormerix.packet8583.model.IsoType;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.EncodeUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

/**
 * Packet8583管理类 ,负责对ISO8583字段进行操作、打包、解包和读XML文件等
 */
public class Iso8583Manager {
    /**
     * The message model that every accessor reads and writes. It is built in the constructor and
     * replaced as a whole by Load8583XMLconfigByTag and restore8583XMLconfig. Each field accessor
     * throws Packet8583Exception when it is null, but getBitString, pack, unpack and getMacData do
     * not check it.
     */
    private IsoPackage iosPackage = null;
    /**
     * Kept so that a new Xml8583Config can read the configuration again later, when the XML tag is
     * switched or restored.
     */
    private Context context;
    public Iso8583Manager(Context context) {
    	this.context = context;
        // The field layout is read once here, so a new manager can be used at once with no
        // separate init call. If readXml8583Bean gives null, every field accessor below throws
        // Packet8583Exception instead of doing its work.
        iosPackage = new Xml8583Config(context).readXml8583Bean();
    }

    /**
     * 清除数据
     *
     * @throws UnsupportedEncodingException
     */
    public void clean() throws UnsupportedEncodingException {
        // Only the fields returned by the package iterator are visited, and the loop does not
        // descend into child packages itself. The raw Iterator is the reason for the cast on the
        // next line.
        for (Iterator it = iosPackage.iterator(); it.hasNext(); ) {
            IsoField isoField = (IsoField) (it.next());
            // clear empties the field. For the variable-length types matched below, the stored
            // length is then also set to 0, so the length left from the previous message is not
            // kept.
            isoField.clear();
            // The eight LL and LLL cases are the variable-length types. Fixed-length types skip
            // the reset and keep whatever length they already hold.
            switch (isoField.getIsoType()) {
                case LLVAR:
                case LLLVAR:
                case LLVAR_NUMERIC:
                case LLLVAR_NUMERIC:
                case LLBINARY:
                case LLLBINARY:
                case LLTRACK:
                case LLLTRACK:
                    // 把长度归零
                    isoField.setLength(0);
                // After setLength, the LL and LLL cases fall through into this default, which only
                // leaves the switch. So the missing break changes nothing.
                default:
                    break;
            }
        }
    }

    /**
     * 设置第1层级数据<br>
     *
     * @param bit   字段号.
     * @param value 字段号的值.
     * @throws Packet8583Exception          包异常
     * @throws UnsupportedEncodingException 不支持的编码异常
     */
    public void setBit(int bit, String value) throws Packet8583Exception,
            UnsupportedEncodingException {
        // Guard shared by all field accessors: a package that failed to load is reported as
        // Packet8583Exception rather than a NullPointerException from the lookup.
        if (iosPackage == null) {
            throw new Packet8583Exception("Failed to set the bit domain，Uninstantiated the Iso8583Manager administration class.");
        } else {
            // Fields are keyed by their number as text, so bit 2 is looked up as "2". The int
            // overloads differ from the String ones only in this String.valueOf conversion.
            IsoField isoField = iosPackage.getIsoField(String.valueOf(bit));
            // A number that is not defined in the loaded layout gives null, and the call then does
            // nothing and throws nothing. A wrong field number therefore goes unnoticed.
            if (isoField != null) {
                isoField.setValue(value);
            }
        }
    }

    /**
     * 设置第1层级数据<br>
     *
     * @param bit   字段号.
     * @param value 字段号的值.
     * @param supplementaryCharacter 补充字符.
     * @throws Packet8583Exception          包异常
     * @throws UnsupportedEncodingException 不支持的编码异常
     */
    public void setBit(int bit, String value, String supplementaryCharacter) throws Packet8583Exception,
            UnsupportedEncodingException {
        // This check runs before the package guard and calls length() on the argument, so a null
        // character throws NullPointerException. An empty or multi-character string throws
        // Packet8583Exception: for example "0" passes, while "00" and "" fail.
        if (supplementaryCharacter.length() != 1) {
            throw new Packet8583Exception("supplementaryCharacter length is error, should 1");
        }
        
        // Reached only once the character is valid, so an invalid character is reported even when
        // the package itself is missing.
        if (iosPackage == null) {
            throw new Packet8583Exception("Failed to set the bit domain，Uninstantiated the Iso8583Manager administration class.");
        } else {
            // An unknown number skips both assignments below, so neither the character nor the
            // value is stored anywhere.
            IsoField isoField = iosPackage.getIsoField(String.valueOf(bit));
            if (isoField != null) {
                // The character is put on the field before setValue runs, so it is already in
                // place when the value is assigned. Nothing in this class resets it afterwards, so
                // it stays on the field for later values too.
                isoField.setSupplementaryCharacter(supplementaryCharacter);
                isoField.setValue(value);
            }
        }
    }
    
    /**
     * 设置第1层级数据<br>
     *
     * @param bit   字段号.
     * @param value 字段号的值.
     * @param supplementaryCharacter 补充字符.
     * @throws Packet8583Exception          包异常
     * @throws UnsupportedEncodingException 不支持的编码异常
     */
    public void setBit(String bit, String value, String supplementaryCharacter) throws Packet8583Exception,
            UnsupportedEncodingException {
        // Same one-character rule as the int overload, checked before the package guard.
        if (supplementaryCharacter.length() != 1) {
            throw new Packet8583Exception("supplementaryCharacter length is error, should 1");
        }
        
        if (iosPackage == null) {
            throw new Packet8583Exception("Failed to set the bit domain，Uninstantiated the Iso8583Manager administration class.");
        } else {
            // The key text must match exactly. The int overloads build it with String.valueOf,
            // which gives no leading zeros, so 2 becomes "2".
            IsoField isoField = iosPackage.getIsoField(bit);
            if (isoField != null) {
                isoField.setSupplementaryCharacter(supplementaryCharacter);
                isoField.setValue(value);
            }
        }
    }

    /**
     * 设置第1层级数据<br>
     *
     * @param bit   字段号.
     * @param value 字段号的值.
     * @throws Packet8583Exception          包异常
     * @throws UnsupportedEncodingException 不支持的编码异常
     */
    public void setBit(String bit, String value) throws Packet8583Exception,
            UnsupportedEncodingException {
        // String form of setBit: the key is used as given, and an unknown key is ignored silently.
        if (iosPackage == null) {
            throw new Packet8583Exception("Failed to set the bit domain，Uninstantiated the Iso8583Manager administration class.");
        } else {
            IsoField isoField = iosPackage.getIsoField(bit);
            if (isoField != null) {
                isoField.setValue(value);
            }
        }
    }

    /**
     * 删除第1层级数据<br>
     *
     * @param bit 字段号.
     * @throws Packet8583Exception 包异常
     */
    public void deleteBit(int bit) throws Packet8583Exception {
        // Deleting calls only IsoField.clear on this one field. Unlike clean, it does not reset
        // the stored length of a variable-length field.
        if (iosPackage == null) {
            throw new Packet8583Exception("Delete bit domain failed，Uninstantiated the Iso8583Manager administration class.");
        } else {
            // As in setBit, a number missing from the layout makes the delete a no-op.
            IsoField isoField = iosPackage.getIsoField(String.valueOf(bit));
            if (isoField != null) {
                isoField.clear();
            }
        }
    }

    /**
     * 删除第1层级数据<br>
     *
     * @param bit 字段号.
     * @throws Packet8583Exception 包异常
     */
    public void deleteBit(String bit) throws Packet8583Exception {
        // String form of deleteBit: the key is used unchanged, with the same silent no-op for
        // unknown keys.
        if (iosPackage == null) {
            throw new Packet8583Exception("Delete bit domain failed，Uninstantiated the Iso8583Manager administration class.");
        } else {
            IsoField isoField = iosPackage.getIsoField(bit);
            if (isoField != null) {
                isoField.clear();
            }
        }
    }

    /**
     * 设置第1层字段的二进制数据<br>
     *
     * @param bit   字段号.
     * @param value field的二进制数据.
     * @throws Packet8583Exception          包异常
     * @throws UnsupportedEncodingException 不支持的编码异常
     */
    public void setBinaryBit(int bit, byte[] value) throws Packet8583Exception,
            UnsupportedEncodingException {
        // Guard as in setBit. The byte array is never checked here, so what happens with null
        // depends on EncodeUtil.binary.
        if (iosPackage == null) {
            throw new Packet8583Exception("Failed to set the bit domain，Uninstantiated the Iso8583Manager administration class.");
        } else {
            IsoField isoField = iosPackage.getIsoField(String.valueOf(bit));
            if (isoField != null) {
                // The bytes are turned into a String by EncodeUtil.binary and stored through the
                // same setValue used for text values. Binary and text fields therefore share one
                // storage path.
                isoField.setValue(EncodeUtil.binary(value));
            }
        }
    }

    /**
     * 设置第1层字段的二进制数据<br>
     *
     * @param bit   字段号.
     * @param value 字段的二进制数据.
     * @throws Packet8583Exception          包异常
     * @throws UnsupportedEncodingException 不支持的编码异常
     */
    public void setBinaryBit(String bit, byte[] value) throws Packet8583Exception,
            UnsupportedEncodingException {
        // String-key form of setBinaryBit, with the same conversion and the same silent skip for
        // unknown keys.
        if (iosPackage == null) {
            throw new Packet8583Exception("Failed to set the bit domain，Uninstantiated the Iso8583Manager administration class.");
        } else {
            IsoField isoField = iosPackage.getIsoField(bit);
            if (isoField != null) {
            	isoField.setValue(EncodeUtil.binary(value));
            }
        }
    }

    /**
     * 获取字段第1层字段的值<br>
     *
     * @param bit 字段号.
     * @return 第1层字段的值
     * @throws Packet8583Exception 包异常
     */
    public String getBit(int bit) throws Packet8583Exception {
        // Read-side guard: a missing package throws, while a missing field only returns null.
        if (iosPackage == null) {
            throw new Packet8583Exception("Gets the corresponding bit domain failure，Uninstantiated the Iso8583Manager administration class.");
        } else {
            // The lookup uses the String.valueOf key, as in setBit.
            IsoField isoField = iosPackage.getIsoField(String.valueOf(bit));
            if (isoField != null) {
                return isoField.getValue();
            }
            // Null here means the number is not in the layout. For a field that is defined but
            // unset, the result is whatever getValue returns, so a null result alone does not tell
            // the two cases apart.
            return null;
        }
    }
    
    /**
     * 获取字段第1层字段的值<br>
     *
     * @param bit 字段号.
     * @return 第1层字段的值
     * @throws Packet8583Exception 包异常
     */
    public String getBit(String bit) throws Packet8583Exception {
        // String-key form of getBit, with the same null result for an unknown key.
        if (iosPackage == null) {
            throw new Packet8583Exception("Gets the corresponding bit domain failure，Uninstantiated the Iso8583Manager administration class.");
        } else {
            IsoField isoField = iosPackage.getIsoField(bit);
            if (isoField != null) {
                return isoField.getValue();
            }
            return null;
        }
    }

    /**
     * 获取字段第1层字段的值<br>
     *
     * @param bit 字段号.
     * @return 第1层字段的值
     * @throws Packet8583Exception 包异常
     */
    public byte[] getBitBytes(int bit) throws Packet8583Exception {
        // Byte-array counterpart of getBit, with the same guard and the same null for an unknown
        // number.
        if (iosPackage == null) {
            throw new Packet8583Exception("Gets the corresponding bit domain failure，Uninstantiated the Iso8583Manager administration class.");
        } else {
            IsoField isoField = iosPackage.getIsoField(String.valueOf(bit));
            if (isoField != null) {
                // The bytes come straight from getByteValue; the String value is not converted
                // here.
                return isoField.getByteValue();
            }
            return null;
        }
    }
    
    /**
     * 获取字段第1层字段的值<br>
     *
     * @param bit 字段号.
     * @return 第1层字段的值
     * @throws Packet8583Exception 包异常
     */
    public byte[] getBitBytes(String bit) throws Packet8583Exception {
        // String-key form of getBitBytes.
        if (iosPackage == null) {
            throw new Packet8583Exception("Gets the corresponding bit domain failure，Uninstantiated the Iso8583Manager administration class.");
        } else {
            IsoField isoField = iosPackage.getIsoField(bit);
            if (isoField != null) {
                return isoField.getByteValue();
            }
            return null;
        }
    }

    /**
     * 设置第2层级数据<br>
     *
     * @param bit      字段号.
     * @param childBit 字段号的值.
     * @param value    字段号的值.
     * @throws Packet8583Exception          包异常
     * @throws UnsupportedEncodingException 不支持的编码异常
     */
    public void setChildBit(int bit, int childBit, String value)
            throws Packet8583Exception, UnsupportedEncodingException {
        // Second-level accessors need the parent field to have children of its own, checked
        // through ifHasChild.
        if (iosPackage == null) {
            throw new Packet8583Exception("Failed to set the bit domain，Uninstantiated the Iso8583Manager administration class.");
        } else {
            // Precondition: bit must name a field of the loaded layout, because ifHasChild is
            // called on the lookup result without a null check. A parent without children throws
            // Packet8583Exception "do not have child!".
            if (iosPackage.getIsoField(String.valueOf(bit)).ifHasChild()) {
                // Path: parent field, then its child package from getChild, then the child field
                // by number. For example, bit 63 and child 1 resolve "63" and then "1" inside that
                // child package. Only this final lookup is checked for null.
                IsoField isoField = iosPackage.getIsoField(String.valueOf(bit)).getChild().getIsoField(String.valueOf(childBit));
                if (isoField != null) {
                    // A missing child number skips this line silently, in contrast to the
                    // exception thrown for a parent without children.
                    isoField.setValue(value);
                }
            } else {
                throw new Packet8583Exception("do not have child!");
            }
        }
    }

    /**
     * 设置第2层级数据<br>
     *
     * @param bit      字段号.
     * @param childBit 字段号的值.
     * @param value    字段号的值.
     * @throws Packet8583Exception          包异常
     * @throws UnsupportedEncodingException 不支持的编码异常
     */
    public void setChildBit(String bit, String childBit, String value)
            throws Packet8583Exception, UnsupportedEncodingException {
        // String-key form of setChildBit, with the same two outcomes: an exception for a parent
        // without children, and a silent skip for an unknown child.
        if (iosPackage == null) {
            throw new Packet8583Exception("Failed to set the bit domain，Uninstantiated the Iso8583Manager administration class.");
        } else {
            // The parent key must exist, since its lookup is used directly.
            if (iosPackage.getIsoField(bit).ifHasChild()) {
                IsoField isoField = iosPackage.getIsoField(bit).getChild().getIsoField(childBit);
                if (isoField != null) {
                    isoField.setValue(value);
                }
            } else {
                throw new Packet8583Exception("do not have child!");
            }
        }
    }

    /**
     * 删除第2层级数据<br>
     *
     * @param bit      字段号.
     * @param childBit 字段号的值.
     * @throws Packet8583Exception 包异常
     */
    public void deleteChildBit(int bit, int childBit) throws Packet8583Exception {
        // Deleting at the second level clears only the addressed child field, and the parent keeps
        // its other children.
        if (iosPackage == null) {
            throw new Packet8583Exception("Delete bit domain failed，Uninstantiated the Iso8583Manager administration class.");
        } else {
            // Same parent rules as setChildBit: the parent must exist and must have children, or
            // the call throws.
            if (iosPackage.getIsoField(String.valueOf(bit)).ifHasChild()) {
                IsoField isoField = iosPackage.getIsoField(String.valueOf(bit)).getChild().getIsoField(String.valueOf(childBit));
                if (isoField != null) {
                    isoField.clear();
                }
            } else {
                throw new Packet8583Exception("do not have child!");
            }
        }
    }

    /**
     * 删除第2层级数据<br>
     *
     * @param bit      字段号.
     * @param childBit 字段号的值.
     * @throws Packet8583Exception 包异常
     */
    public void deleteChildBit(String bit, String childBit) throws Packet8583Exception {
        // String-key form of deleteChildBit.
        if (iosPackage == null) {
            throw new Packet8583Exception("Delete bit domain failed，Uninstantiated the Iso8583Manager administration class.");
        } else {
            // The parent key must resolve, because ifHasChild is called on the lookup result
            // directly.
            if (iosPackage.getIsoField(bit).ifHasChild()) {
                IsoField isoField = iosPackage.getIsoField(bit).getChild().getIsoField(childBit);
                if (isoField != null) {
                    isoField.clear();
                }
            } else {
                throw new Packet8583Exception("do not have child!");
            }
        }
    }

    /**
     * 设置第2层级字段的二进制数据<br>
     *
     * @param bit      字段号.
     * @param childBit 字段号的值.
     * @param value    field的二进制数据.
     * @throws Packet8583Exception          包异常
     * @throws UnsupportedEncodingException 不支持的编码异常
     */
    public void setBinaryChildBit(int bit, int childBit, byte[] value) throws Packet8583Exception,
            UnsupportedEncodingException {
        // Binary form of setChildBit: the parent rules are the same, and the value is converted
        // before storage.
        if (iosPackage == null) {
            throw new Packet8583Exception("Failed to set the bit domain，Uninstantiated the Iso8583Manager administration class.");
        } else {
            if (iosPackage.getIsoField(String.valueOf(bit)).ifHasChild()) {
                IsoField isoField = iosPackage.getIsoField(String.valueOf(bit)).getChild().getIsoField(String.valueOf(childBit));
                if (isoField != null) {
                    // Converted by EncodeUtil.binary, as in setBinaryBit, then stored with
                    // setValue.
                    isoField.setValue(EncodeUtil.binary(value));
                }
            } else {
                throw new Packet8583Exception("do not have child!");
            }
        }
    }

    /**
     * 设置第2层级字段的二进制数据<br>
     *
     * @param bit      字段号.
     * @param childBit 字段号的值.
     * @param value    field的二进制数据.
     * @throws Packet8583Exception          包异常
     * @throws UnsupportedEncodingException 不支持的编码异常
     */
    public void setBinaryChildBit(String bit, String childBit, byte[] value) throws Packet8583Exception,
            UnsupportedEncodingException {
        // String-key form of setBinaryChildBit.
        if (iosPackage == null) {
            throw new Packet8583Exception("Failed to set the bit domain，Uninstantiated the Iso8583Manager administration class.");
        } else {
            if (iosPackage.getIsoField(bit).ifHasChild()) {
                IsoField isoField = iosPackage.getIsoField(bit).getChild().getIsoField(childBit);
                if (isoField != null) {
                    isoField.setValue(EncodeUtil.binary(value));
                }
            } else {
                throw new Packet8583Exception("do not have child!");
            }
        }
    }

    /**
     * 获取第2层字段的值<br>
     *
     * @param bit      字段号.
     * @param childBit 字段号的值.
     * @return 第2层字段的值
     * @throws Packet8583Exception 包异常
     */
    public String getChildBit(int bit, int childBit) throws Packet8583Exception {
        // str is never assigned, so the final return yields null.
        String str = null;
        if (iosPackage == null) {
            throw new Packet8583Exception("Gets the corresponding bit domain failure，Uninstantiated the Iso8583Manager administration class.");
        } else {
            if (iosPackage.getIsoField(String.valueOf(bit)).ifHasChild()) {
                IsoField isoField = iosPackage.getIsoField(String.valueOf(bit)).getChild().getIsoField(String.valueOf(childBit));
                // The method leaves through this return whenever the child field exists.
                if (isoField != null) {
                    return isoField.getValue();
                }
            } else {
                throw new Packet8583Exception("do not have child!");
            }
        }
        // Reached only when the parent has children but childBit is not among them. The result is
        // then the unassigned null.
        return str;
    }

    /**
     * 获取第2层字段的值<br>
     *
     * @param bit      字段号.
     * @param childBit 字段号的值.
     * @return 第2层字段的值
     * @throws Packet8583Exception 包异常
     */
    public String getChildBit(String bit, String childBit) throws Packet8583Exception {
        // Same flow as the int overload: the result stays null unless the child field is found.
        String str = null;
        if (iosPackage == null) {
            throw new Packet8583Exception("Gets the corresponding bit domain failure，Uninstantiated the Iso8583Manager administration class.");
        } else {
            if (iosPackage.getIsoField(bit).ifHasChild()) {
                // Parent lookup first, then the child lookup within the parent's child package.
                IsoField isoField = iosPackage.getIsoField(bit).getChild().getIsoField(childBit);
                if (isoField != null) {
                    return isoField.getValue();
                }
            } else {
                throw new Packet8583Exception("do not have child!");
            }
        }
        // Null here means only that the child key was missing, since a parent without children
        // throws instead.
        return str;
    }

    /**
     * 获取第2层字段的值<br>
     *
     * @param bit      字段号.
     * @param childBit 字段号的值.
     * @return 第2层字段的值
     * @throws Packet8583Exception 包异常
     */
    public byte[] getChildBitBytes(int bit, int childBit) throws Packet8583Exception {
        // bytes stays null and is returned only when the child number is missing.
        byte[] bytes = null;
        if (iosPackage == null) {
            throw new Packet8583Exception("Gets the corresponding bit domain failure，Uninstantiated the Iso8583Manager administration class.");
        } else {
            if (iosPackage.getIsoField(String.valueOf(bit)).ifHasChild()) {
                IsoField isoField = iosPackage.getIsoField(String.valueOf(bit)).getChild().getIsoField(String.valueOf(childBit));
                if (isoField != null) {
                    // Bytes come from getByteValue, as in getBitBytes.
                    return isoField.getByteValue();
                }
            } else {
                throw new Packet8583Exception("do not have child!");
            }
        }
        // Reached only when the parent has children but the child field is missing.
        return bytes;
    }

    /**
     * 获取第2层字段的值<br>
     *
     * @param bit      字段号.
     * @param childBit 字段号的值.
     * @return 第2层字段的值
     * @throws Packet8583Exception 包异常
     */
    public byte[] getChildBitBytes(String bit, String childBit) throws Packet8583Exception {
        // String-key form of getChildBitBytes, with the same null result for a missing child.
        byte[] bytes = null;
        if (iosPackage == null) {
            throw new Packet8583Exception("Gets the corresponding bit domain failure，Uninstantiated the Iso8583Manager administration class.");
        } else {
            if (iosPackage.getIsoField(bit).ifHasChild()) {
                IsoField isoField = iosPackage.getIsoField(bit).getChild().getIsoField(childBit);
                if (isoField != null) {
                    return isoField.getByteValue();
                }
            } else {
                throw new Packet8583Exception("do not have child!");
            }
        }
        return bytes;
    }

    /**
     * 设置第3层级数据<br>
     *
     * @param bit           字段号.
     * @param childBit      字段号的值.
     * @param grandChildBit 字段号的值.
     * @param value         字段号的值.
     * @throws Packet8583Exception          包异常
     * @throws UnsupportedEncodingException 不支持的编码异常
     */
    public void setGrandChildBit(int bit, int childBit, int grandChildBit, String value) throws Packet8583Exception,
            UnsupportedEncodingException {
        // Third-level accessors walk parent, then child, then grandchild, and each of the first
        // two must have children.
        if (iosPackage == null) {
            throw new Packet8583Exception("Failed to set the bit domain，Uninstantiated the Iso8583Manager administration class.");
        } else {
            // The levels are checked in order. A parent without children throws "do not have
            // child!", and a child without children throws "do not have grandchild!". The parent
            // and child numbers must both exist, because each lookup result is used without a null
            // check.
            if (iosPackage.getIsoField(String.valueOf(bit)).ifHasChild()) {
                if (iosPackage.getIsoField(String.valueOf(bit)).getChild().getIsoField(String.valueOf(childBit)).ifHasChild()) {
                    // Full path example: 60, 1, 2 resolves field "60", its child "1", then that
                    // child's child "2". The chain is rebuilt from the package on each line, and
                    // only this last lookup is checked for null.
                    IsoField isoField = iosPackage.getIsoField(String.valueOf(bit)).getChild().getIsoField(String.valueOf(childBit)).getChild().getIsoField(String.valueOf(grandChildBit));
                    if (isoField != null) {
                        // An unknown grandchild number skips this silently.
                        isoField.setValue(value);
                    }
                } else {
                    throw new Packet8583Exception("do not have grandchild!");
                }
            } else {
                throw new Packet8583Exception("do not have child!");
            }
        }
    }

    /**
     * 设置第3层级数据<br>
     *
     * @param bit           字段号.
     * @param childBit      字段号的值.
     * @param grandChildBit 字段号的值.
     * @param value         字段号的值.
     * @throws Packet8583Exception          包异常
     * @throws UnsupportedEncodingException 不支持的编码异常
     */
    public void setGrandChildBit(String bit, String childBit, String grandChildBit, String value) throws Packet8583Exception,
            UnsupportedEncodingException {
        // String-key form of setGrandChildBit, with the same order of checks and the same
        // exception messages.
        if (iosPackage == null) {
            throw new Packet8583Exception("Failed to set the bit domain，Uninstantiated the Iso8583Manager administration class.");
        } else {
            if (iosPackage.getIsoField(bit).ifHasChild()) {
                if (iosPackage.getIsoField(bit).getChild().getIsoField(childBit).ifHasChild()) {
                    IsoField isoField = iosPackage.getIsoField(bit).getChild().getIsoField(childBit).getChild().getIsoField(grandChildBit);
                    if (isoField != null) {
                        isoField.setValue(value);
                    }
                } else {
                    throw new Packet8583Exception("do not have grandchild!");
                }
            } else {
                throw new Packet8583Exception("do not have child!");
            }
        }
    }

    /**
     * 删除第3层级数据<br>
     *
     * @param bit           字段号.
     * @param childBit      字段号的值.
     * @param grandChildBit 字段号的值.
     * @throws Packet8583Exception 包异常
     */
    public void deleteGrandChildBit(int bit, int childBit, int grandChildBit) throws Packet8583Exception {
        // Deletes one grandchild field by clearing it. The parent and child fields keep their
        // other contents.
        if (iosPackage == null) {
            throw new Packet8583Exception("Delete bit domain failed，Uninstantiated the Iso8583Manager administration class.");
        } else {
            if (iosPackage.getIsoField(String.valueOf(bit)).ifHasChild()) {
                // The child must both exist and have children, or the call throws before any clear
                // happens.
                if (iosPackage.getIsoField(String.valueOf(bit)).getChild().getIsoField(String.valueOf(childBit)).ifHasChild()) {
                    IsoField isoField = iosPackage.getIsoField(String.valueOf(bit)).getChild().getIsoField(String.valueOf(childBit)).getChild().getIsoField(String.valueOf(grandChildBit));
                    if (isoField != null) {
                        isoField.clear();
                    }
                } else {
                    throw new Packet8583Exception("do not have grandchild!");
                }
            } else {
                throw new Packet8583Exception("do not have child!");
            }
        }
    }

    /**
     * 删除第3层级数据<br>
     *
     * @param bit           字段号.
     * @param childBit      字段号的值.
     * @param grandChildBit 字段号的值.
     * @throws Packet8583Exception 包异常
     */
    public void deleteGrandChildBit(String bit, String childBit, String grandChildBit) throws Packet8583Exception {
        // String-key form of deleteGrandChildBit.
        if (iosPackage == null) {
            throw new Packet8583Exception("Delete bit domain failed，Uninstantiated the Iso8583Manager administration class.");
        } else {
            if (iosPackage.getIsoField(bit).ifHasChild()) {
                if (iosPackage.getIsoField(bit).getChild().getIsoField(childBit).ifHasChild()) {
                    IsoField isoField = iosPackage.getIsoField(bit).getChild().getIsoField(childBit).getChild().getIsoField(grandChildBit);
                    if (isoField != null) {
                        isoField.clear();
                    }
                } else {
                    throw new Packet8583Exception("do not have grandchild!");
                }
            } else {
                throw new Packet8583Exception("do not have child!");
            }
        }
    }

    /**
     * 设置第3层级字段的二进制数据<br>
     *
     * @param bit           字段号.
     * @param childBit      字段号的值.
     * @param grandChildBit 字段号的值.
     * @param value         field的二进制数据.
     * @throws Packet8583Exception          包异常
     * @throws UnsupportedEncodingException 不支持的编码异常
     */
    public void setBinaryGrandChildBit(int bit, int childBit, int grandChildBit, byte[] value) throws Packet8583Exception,
            UnsupportedEncodingException {
        // Binary form of setGrandChildBit, with the same checks on the parent and child levels.
        if (iosPackage == null) {
            throw new Packet8583Exception("Failed to set the bit domain，Uninstantiated the Iso8583Manager administration class.");
        } else {
            if (iosPackage.getIsoField(String.valueOf(bit)).ifHasChild()) {
                if (iosPackage.getIsoField(String.valueOf(bit)).getChild().getIsoField(String.valueOf(childBit)).ifHasChild()) {
                    IsoField isoField = iosPackage.getIsoField(String.valueOf(bit)).getChild().getIsoField(String.valueOf(childBit)).getChild().getIsoField(String.valueOf(grandChildBit));
                    if (isoField != null) {
                        // Converted by EncodeUtil.binary before storage, as at the first and
                        // second levels.
                        isoField.setValue(EncodeUtil.binary(value));
                    }
                } else {
                    throw new Packet8583Exception("do not have grandchild!");
                }
            } else {
                throw new Packet8583Exception("do not have child!");
            }
        }
    }

    /**
     * 设置第3层级字段的二进制数据<br>
     *
     * @param bit           字段号.
     * @param childBit      字段号的值.
     * @param grandChildBit 字段号的值.
     * @param value         field的二进制数据.
     * @throws Packet8583Exception          包异常
     * @throws UnsupportedEncodingException 不支持的编码异常
     */
    public void setBinaryGrandChildBit(String bit, String childBit, String grandChildBit, byte[] value) throws Packet8583Exception,
            UnsupportedEncodingException {
        // String-key form of setBinaryGrandChildBit.
        if (iosPackage == null) {
            throw new Packet8583Exception("Failed to set the bit domain，Uninstantiated the Iso8583Manager administration class.");
        } else {
            if (iosPackage.getIsoField(bit).ifHasChild()) {
                if (iosPackage.getIsoField(bit).getChild().getIsoField(childBit).ifHasChild()) {
                    IsoField isoField = iosPackage.getIsoField(bit).getChild().getIsoField(childBit).getChild().getIsoField(grandChildBit);
                    if (isoField != null) {
                        isoField.setValue(EncodeUtil.binary(value));
                    }
                } else {
                    throw new Packet8583Exception("do not have grandchild!");
                }
            } else {
                throw new Packet8583Exception("do not have child!");
            }
        }
    }

    /**
     * 获取第3层字段的值<br>
     *
     * @param bit           字段号.
     * @param childBit      字段号的值.
     * @param grandChildBit 字段号的值.
     * @return 第3层字段的值
     * @throws Packet8583Exception 包异常
     */
    public String getGrandChildBit(int bit, int childBit, int grandChildBit) throws Packet8583Exception {
        // Read at the third level: a missing structure throws, while a missing grandchild gives
        // null.
        if (iosPackage == null) {
            throw new Packet8583Exception("Gets the corresponding bit domain failure，Uninstantiated the Iso8583Manager administration class.");
        } else {
            if (iosPackage.getIsoField(String.valueOf(bit)).ifHasChild()) {
                if (iosPackage.getIsoField(String.valueOf(bit)).getChild().getIsoField(String.valueOf(childBit)).ifHasChild()) {
                    IsoField isoField = iosPackage.getIsoField(String.valueOf(bit)).getChild().getIsoField(String.valueOf(childBit)).getChild().getIsoField(String.valueOf(grandChildBit));
                    if (isoField != null) {
                        return isoField.getValue();
                    }
                    // Null means the grandchild number is not defined under that child.
                    return null;
                } else {
                    throw new Packet8583Exception("do not have grandchild!");
                }
            } else {
                throw new Packet8583Exception("do not have child!");
            }
        }
    }

    /**
     * 获取第3层字段的值<br>
     *
     * @param bit           字段号.
     * @param childBit      字段号的值.
     * @param grandChildBit 字段号的值.
     * @return 第3 层字段的值
     * @throws Packet8583Exception 包异常
     */
    public String getGrandChildBit(String bit, String childBit, String grandChildBit) throws Packet8583Exception {
        // String-key form of getGrandChildBit.
        if (iosPackage == null) {
            throw new Packet8583Exception("Gets the corresponding bit domain failure，Uninstantiated the Iso8583Manager administration class.");
        } else {
            if (iosPackage.getIsoField(bit).ifHasChild()) {
                if (iosPackage.getIsoField(bit).getChild().getIsoField(childBit).ifHasChild()) {
                    IsoField isoField = iosPackage.getIsoField(bit).getChild().getIsoField(childBit).getChild().getIsoField(grandChildBit);
                    if (isoField != null) {
                        return isoField.getValue();
                    }
                    // Null here also covers only a missing grandchild key.
                    return null;
                } else {
                    throw new Packet8583Exception("do not have grandchild!");
                }
            } else {
                throw new Packet8583Exception("do not have child!");
            }
        }
    }

    /**
     * 获取第3层字段的值<br>
     *
     * @param bit           字段号.
     * @param childBit      字段号的值.
     * @param grandChildBit 字段号的值.
     * @return 第3层字段的值
     * @throws Packet8583Exception 包异常
     */
    public byte[] getGrandChildBitBytes(int bit, int childBit, int grandChildBit) throws Packet8583Exception {
        // Byte-array counterpart of getGrandChildBit, with the same checks.
        if (iosPackage == null) {
            throw new Packet8583Exception("Gets the corresponding bit domain failure，Uninstantiated the Iso8583Manager administration class.");
        } else {
            if (iosPackage.getIsoField(String.valueOf(bit)).ifHasChild()) {
                if (iosPackage.getIsoField(String.valueOf(bit)).getChild().getIsoField(String.valueOf(childBit)).ifHasChild()) {
                    IsoField isoField = iosPackage.getIsoField(String.valueOf(bit)).getChild().getIsoField(String.valueOf(childBit)).getChild().getIsoField(String.valueOf(grandChildBit));
                    if (isoField != null) {
                        return isoField.getByteValue();
                    }
                    // Null only for a missing grandchild number, since the other failures throw.
                    return null;
                } else {
                    throw new Packet8583Exception("do not have grandchild!");
                }
            } else {
                throw new Packet8583Exception("do not have child!");
            }
        }
    }

    /**
     * 获取第3层字段的值<br>
     *
     * @param bit           字段号.
     * @param childBit      字段号的值.
     * @param grandChildBit 字段号的值.
     * @return 第3层字段的值
     * @throws Packet8583Exception 包异常
     */
    public byte[] getGrandChildBitBytes(String bit, String childBit, String grandChildBit) throws Packet8583Exception {
        // String-key form of getGrandChildBitBytes.
        if (iosPackage == null) {
            throw new Packet8583Exception("Gets the corresponding bit domain failure，Uninstantiated the Iso8583Manager administration class.");
        } else {
            if (iosPackage.getIsoField(bit).ifHasChild()) {
                if (iosPackage.getIsoField(bit).getChild().getIsoField(childBit).ifHasChild()) {
                    IsoField isoField = iosPackage.getIsoField(bit).getChild().getIsoField(childBit).getChild().getIsoField(grandChildBit);
                    if (isoField != null) {
                        return isoField.getByteValue();
                    }
                    return null;
                } else {
                    throw new Packet8583Exception("do not have grandchild!");
                }
            } else {
                throw new Packet8583Exception("do not have child!");
            }
        }
    }

    /**
     * 将所有数据拼接在一起，就是发送的数据
     *
     * @return 组包数据
     * @throws Packet8583Exception          包异常
     * @throws ClassNotFoundException       类没找到异常
     * @throws IOException                  输入输出异常
     */
    public byte[] pack() throws Packet8583Exception, ClassNotFoundException, IOException {
        // 得到AbstractIsoMsgFactory实现类对象
        AbstractIsoMsgFactory msgFactory = IsoMsgFactory.getInstance();

        // The start of packing is logged in Chinese and then in English. Field values are not
        // written to the log output.
        LogUtil.si(Iso8583Manager.class, LogUtil.LOG_8583, "组包开始");
        LogUtil.si(Iso8583Manager.class, LogUtil.LOG_8583, "Packing the package");
        // The factory serializes the whole shared package in its current state, whether the fields
        // were set by the setters or left by an earlier unpack. No package check is made here, so
        // a null package reaches the factory as is.
        return msgFactory.pack(iosPackage);
    }

    /**
     * 解包<br>
     *
     * @param msg 解包数据
     * @throws Exception 解包异常
     */
    public void unpack(byte[] msg) throws Exception {
        // The factory is obtained the same way as in pack and getMacData.
        AbstractIsoMsgFactory msgFactory = IsoMsgFactory.getInstance();
        // msg must not be null, because its length is read for the log line before unpacking
        // starts.
        LogUtil.si(Iso8583Manager.class, LogUtil.LOG_8583, "解包数据长度:" + msg.length);
        LogUtil.si(Iso8583Manager.class, LogUtil.LOG_8583, "Unpack data length is:" + msg.length);
        // Parsed values are written into the same iosPackage that the setters use. After this
        // returns, the get methods read the received message, and any values set earlier live in
        // that same object.
        msgFactory.unpack(msg, iosPackage);
        // The end of unpacking is logged as well, without the parsed field values.
        LogUtil.si(Iso8583Manager.class, LogUtil.LOG_8583, "Unpack the iosPackage finished");
        LogUtil.si(Iso8583Manager.class, LogUtil.LOG_8583, "解包完iosPackage");
    }

    /**
     * 获取mac数据而已<br>
     *
     * @param macKey  秘钥
     * @param macData 上一个报文的mac
     * @return 用于计算MAC的组包数据
     * @throws Packet8583Exception          包异常
     * @throws ClassNotFoundException       类没找到异常
     * @throws IOException                  输入输出异常
     */
    public byte[] getMacData(String macKey, String macData) throws Packet8583Exception, ClassNotFoundException, IOException {
        // addBitmap receives the shared iosPackage, so whatever it does applies to the same object
        // that the three-argument pack reads next and that later calls use.
        AbstractIsoMsgFactory msgFactory = IsoMsgFactory.getInstance();
        // 先添加位图再组包
        msgFactory.addBitmap(iosPackage);
        // The package is passed together with macKey and macData to the three-argument pack, and
        // its result is returned unchanged. Which fields go into the MAC input is decided inside
        // the factory.
        return msgFactory.pack(iosPackage, macKey, macData);
    }

    /**
     * 得到所有字段和值
     *
     * @return 字段和值
     */
    public String getBitString() {
        // This gives the text form of all fields and values. It is meant for
        // debugging, not for sending.
        return iosPackage.toString();
    }

    /**
     * 根据标签读取Xml8583配置文件<br>
     *
     * @param tag 标签
     */
    public void Load8583XMLconfigByTag(String tag){
		// A fresh Xml8583Config is built from the saved context on each reload.
		Xml8583Config xxf = new Xml8583Config(context);
		// The tag is assigned before readXml8583Bean, so the read that follows uses it. Assigning
		// it after the read would leave the old layout loaded.
		xxf.ISO8583CONFIG = tag;
		// The whole package is replaced, so every value set or unpacked before is dropped with the
		// old object, and later calls work on the new layout. If the read gives null, the field
		// accessors throw Packet8583Exception from then on.
		iosPackage = xxf.readXml8583Bean();
    }
    
    /**
     * 恢复成默认的8583配置xml
     */
    public void restore8583XMLconfig(){
		// Same steps as Load8583XMLconfigByTag, with a fixed tag in place of a caller-supplied
		// one.
		Xml8583Config xxf = new Xml8583Config(context);
		// The fixed tag "ISO8583Config" is set before the read, for the same ordering reason as in
		// Load8583XMLconfigByTag.
		xxf.ISO8583CONFIG = "ISO8583Config";
		// Replacing the package here also discards all current field values.
		iosPackage = xxf.readXml8583Bean();
    }
}
