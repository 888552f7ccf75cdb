/*
 * Supplies product and ad unit id strings. Each getter returns a literal string when
 * AppSettings.aiAllowed is true; otherwise it passes its matching static array to
 * KeyedDecoder.decode. getAppId has no literal branch and always decodes. Any exception from
 * decoding is rethrown as a RuntimeException that holds only the message, so the original
 * exception type and stack trace are not kept.
 */
package com.evsanix.android.memory.meister;

import com.evsanix.android.memory.meister.decoding.KeyedDecoder;

public class IdConfig {
	public static class ProductIds {
		public static String getSubscriptionId() {
			try {
				// With aiAllowed true, this returns the literal and subscriptionIdData is never
				// read.
				return AppSettings.aiAllowed ? "this.is.just.a.test.id" : KeyedDecoder.decode(subscriptionIdData);				
			} catch (Exception e) {
				throw new RuntimeException(e.getMessage());				
			}
		}

		public static String getPurchaseTestId() {
			try {
				return AppSettings.aiAllowed ? "android.test.purchased" : KeyedDecoder.decode(purchaseIdData);
			} catch (Exception e) {
				throw new RuntimeException(e.getMessage());				
			}
		}
		
	}
	
	public static class AdUnitIds {
		public static String getAppId() {
			try {
				// Unlike the other getters, this one ignores aiAllowed.
				return KeyedDecoder.decode(appIdData);				
			} catch (Exception e) {
				throw new RuntimeException(e.getMessage());				
			}
		}

		public static String getBannerAdUnitId() {
			try {
				return AppSettings.aiAllowed ? "ca-app-pub-3940256099942544/6300978111" : KeyedDecoder.decode(bannerIdData);				
			} catch (Exception e) {
				throw new RuntimeException(e.getMessage());				
			}
		}

		public static String getInterstitialAdUnitId() {
			try {
				return AppSettings.aiAllowed ? "ca-app-pub-3940256099942544/1033173712" : KeyedDecoder.decode(interstitialIdData);				
			} catch (Exception e) {
				throw new RuntimeException(e.getMessage());				
			}
		}
		
		public static String getNativeAdUnitId() {
			try {
				return AppSettings.aiAllowed ? "ca-app-pub-3940256099942544/5224354917" : KeyedDecoder.decode(nativeIdData);				
			} catch (Exception e) {
				throw new RuntimeException(e.getMessage());				
			}
		}
			
	}

	
	
	/**
	 * Each element is a run of colon-terminated decimal numbers, and KeyedDecoder.decode alone
	 * determines how elements and numbers combine, so these arrays and the decoder must change
	 * together. appIdData is public; the other arrays are package-private.
	 */
	public static String[] appIdData = { "189:218:207:156:165:170:", "125:149:159:163:172:",
			"153:164:94:153:170:", "100:116:161:163:" };

	/**
	 * Read only by the branch of its getter that runs when aiAllowed is false, as are the
	 * interstitial and native arrays below.
	 */
	@SuppressWarnings("unused")
	static String[] bannerIdData = { "176:198:154:208:226:233:122:213:222:", "213:161:152:163:94:146:175:94:",
			"121:164:162:146:138:95:104:99:", "98:107:203:156:157:164:171:171:", "127:150:154:168:173:" };

	@SuppressWarnings("unused")
	static String[] interstitialIdData = { "176:198:154:208:226:233:122:213:222:", "213:161:152:163:94:146:175:94:",
			"121:164:162:146:138:95:104:99:", "98:107:124:153:166:165:167:178:", "126:158:158:172:167:" };

	@SuppressWarnings("unused")
	static String[] nativeIdData = { "176:198:154:208:226:233:122:213:222:", "213:161:152:163:94:146:175:94:",
			"121:164:162:146:138:95:104:99:", "98:107:124:151:160:160:163:177:", "128:155:153:172:168:" };

	static String[] subscriptionIdData = { "154:174:182:177:187:227:142:179:171:218:223:214:218:153:203:192:103:184:160:178:163:164:115:120:113:114:135:144:166:190:167:179:198:150:174:171:182:219:176:181:111:179:190:111:116:177:222:147:192:131:163:148:155:164:164:211:194:163:218:195:128:189:204:196:217:179:193:122:153:205:154:148:223:196:177:154:128:97:121:146:", "137:147:150:176:226:201:194:130:220:162:166:191:151:190:124:195:230:145:165:225:186:172:186:143:134:133:138:160:131:186:183:201:226:168:198:220:193:213:224:144:202:122:153:201:112:152:161:213:209:188:168:119:101:100:106:134:166:176:226:190:220:161:205:161:215:164:187:214:124:218:208:119:169:219:209:219:152:113:154:", "101:147:156:196:222:193:228:233:220:143:213:158:193:229:220:224:100:166:233:153:130:166:198:181:151:133:104:127:158:154:130:178:222:159:199:192:166:181:220:182:184:174:169:156:148:226:117:138:164:189:211:200:96:165:120:116:110:174:221:230:201:222:222:128:172:207:237:189:150:212:132:212:237:122:176:220:230:214:150:",
			"94:115:118:168:142:120:189:228:224:188:211:128:215:153:233:164:185:180:122:195:240:160:121:193:191:200:184:145:154:113:161:175:194:144:192:228:215:243:176:205:184:181:165:154:191:113:204:168:101:146:181:192:201:168:129:164:147:120:142:159:190:222:178:215:227:184:217:185:193:222:190:202:164:182:170:111:153:226:188:", "172:173:133:99:132:98:128:198:174:182:225:213:238:188:169:192:215:213:220:197:101:214:211:89:143:159:181:200:190:131:162:127:139:173:177:157:178:191:233:192:134:221:184:230:172:212:236:96:163:226:166:173:169:231:187:171:144:149:131:121:112:188:184:195:163:168:173:188:220:178:183:181:182:179:112:" };

	static String[] purchaseIdData = { "176:212:218:157:229:237:178:206:205:216:224:", "210:231:147:206:229:147:179:158:209:208:",
			"183:160:161:153:149:102:186:202:218:222:", "228:242:123:210:206:220:231:217:215:160:", "144:223:163:173:220:" };
}
