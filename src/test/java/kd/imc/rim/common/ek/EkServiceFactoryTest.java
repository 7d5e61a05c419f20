/*
 * Checks how EkServiceFactory resolves each extension point from the rim_ek config cache. A
 * configured class that implements the right service interface is used. A class of another service
 * type, or a name that cannot be loaded, falls back to the built-in implementation. Both setUp and
 * tearDown reset StubDb and drop the rim_ek cache, so the entries put here never reach other
 * tests.
 */
package kd.imc.rim.common.ek;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.StubDb;
import kd.imc.rim.common.ek.service.InvoiceQueryEkService;
import kd.imc.rim.common.ek.service.impl.InvoiceQueryEkServiceImpl;
import kd.imc.rim.common.ek.service.impl.InvoiceSaveEkServiceImpl;
import kd.imc.rim.common.ek.service.impl.InvoiceSelectServiceImpl;
import kd.imc.rim.common.invoice.query.config.ListConfig;
import kd.imc.rim.common.utils.ImcConfigUtil;

/**
 * The extension factory: a configured class, and the fall-back to the built-in class when the
 * configured class cannot serve.
 */
class EkServiceFactoryTest {

    @BeforeEach
    void setUp() {
        StubDb.reset();
        ImcConfigUtil.removeCache("rim_ek");
    }

    @AfterEach
    void tearDown() {
        StubDb.reset();
        ImcConfigUtil.removeCache("rim_ek");
    }

    @Test
    void configuredClassesAndFallBack() {
        ImcConfigUtil.putCache("rim_ek", "invoice_query", EmptyListConfig.class.getName());
        // InvoiceQueryEkServiceImpl is a real class but the wrong type for after_select. The
        // factory is expected to return the built-in InvoiceSelectServiceImpl instead.
        ImcConfigUtil.putCache("rim_ek", "after_select", InvoiceQueryEkServiceImpl.class.getName());
        // A class name that cannot be loaded must also fall back, to InvoiceSaveEkServiceImpl,
        // rather than fail the call.
        ImcConfigUtil.putCache("rim_ek", "invoice_save", "kd.imc.rim.common.ek.NoSuchClass");
        assertTrue(EkServiceFactory.getInvoiceQueryEkService() instanceof EmptyListConfig);
        assertTrue(EkServiceFactory.getInvoiceSelectService() instanceof InvoiceSelectServiceImpl);
        assertTrue(EkServiceFactory.getInvoiceSaveEkService() instanceof InvoiceSaveEkServiceImpl);
    }

    public static class EmptyListConfig implements InvoiceQueryEkService {
        @Override
        public ListConfig getListConfig(String fileName, String listMetaId, ListConfig baseConfig) {
            // baseConfig is ignored. Only the type of this class matters to the test.
            return new ListConfig();
        }
    }
}
